#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by the pom in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: class path for kotlinc
   (target/aar-classpath.txt) and one merged class folder for the tests (target/aar-classes).
2. Links the app's and the libraries' resources with Debian's aapt v1 into target/resources.ap_
   and generates R.java for the app and each library package (target/generated-sources/r).
   Library res/ is rewritten first where aapt v1 refuses it (see ../shared/notes/BUILD.md).
3. Writes com/android/tools/test_config.properties so Robolectric finds the resource package.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
framework = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
LSTAR = '0x01010647'


def unpack_aars():
    out = os.path.join(target, 'aar')
    jars, packages, res_dirs = [], [], []
    merged = os.path.join(target, 'aar-classes')
    fresh = not os.path.isdir(merged)
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        d = os.path.join(out, name)
        if not os.path.isdir(d):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
        for jar in [os.path.join(d, 'classes.jar')] + sorted(glob.glob(os.path.join(d, 'libs', '*.jar'))):
            if os.path.exists(jar):
                jars.append(jar)
                if fresh:
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(merged, [n for n in z.namelist() if not n.startswith('META-INF/')])
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
            packages.append(m.group(1))
            if os.path.isdir(os.path.join(d, 'res')):
                res_dirs.append((name, os.path.join(d, 'res')))
    os.makedirs(merged, exist_ok=True)
    with open(os.path.join(target, 'aar-classpath.txt'), 'w') as f:
        f.write(os.pathsep.join(jars))
    return packages, res_dirs


def rewrite_res(name, src):
    """A copy of a library's res/ that aapt v1 accepts."""
    dst = os.path.join(target, 'aar-res', name)
    if os.path.isdir(dst):
        return dst
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    os.makedirs(dst)
    for folder in os.listdir(src):
        v = re.search(r'-v(\d+)', folder)
        if v and int(v.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for fn in os.listdir(os.path.join(src, folder)):
            p, q = os.path.join(src, folder, fn), os.path.join(dst, folder, fn)
            if not fn.endswith('.xml'):
                shutil.copy(p, q)
                continue
            t = open(p, encoding='utf-8').read()
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
            if folder.startswith('values'):
                t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)
                t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
                t = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', t)
                t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
            else:
                t = t.replace('"@id/', '"@+id/')
            open(q, 'w', encoding='utf-8').write(t)
    return dst


def put_back_lstar(java):
    """Re-adds android:lStar (API 31+, unknown to aapt's framework) to ColorStateListItem."""
    src = open(java, encoding='utf-8').read()
    m = re.search(r'( *)public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};\n', src)
    if not m or LSTAR in m.group(2):
        return
    values = [x.strip() for x in m.group(2).split(',') if x.strip()]
    names = {int(i): n for n, i in re.findall(r'public static final int ColorStateListItem_(\w+)\s*=\s*(\d+);', src)}
    pairs = sorted([(int(v, 16), names[i]) for i, v in enumerate(values)] + [(int(LSTAR, 16), 'android_lStar')])
    src = re.sub(r' *public static final int ColorStateListItem_\w+\s*=\s*\d+;\n', '', src)
    pad = m.group(1)
    new = pad + 'public static final int[] ColorStateListItem={' + ', '.join('0x%08x' % v for v, _ in pairs) + '};\n'
    new += ''.join('%spublic static final int ColorStateListItem_%s=%d;\n' % (pad, n, i) for i, (_, n) in enumerate(pairs))
    open(java, 'w', encoding='utf-8').write(src.replace(m.group(0), new))


def link_resources(packages, res_dirs):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '24', '--target-sdk-version', '34',
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-S', os.path.join(base, 'src', 'main', 'res')]
    for name, src in res_dirs:
        cmd += ['-S', rewrite_res(name, src)]
    cmd += ['-I', framework, '-J', gen, '--extra-packages', ':'.join(sorted(set(packages))),
            '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    for java in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        t = open(java, encoding='utf-8').read()
        t = re.sub(r'/\*.*?\*/', '', t, flags=re.S)
        open(java, 'w', encoding='utf-8').write(t)
        put_back_lstar(java)


def robolectric_config():
    d = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))


packages, res_dirs = unpack_aars()
link_resources(packages, res_dirs)
robolectric_config()
