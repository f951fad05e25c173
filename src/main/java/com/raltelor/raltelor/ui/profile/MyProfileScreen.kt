package com.raltelor.raltelor.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import api.ProfileApi
import api.ProfileDateUtils
import api.UserSession
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Birthdays are calendar days in Beijing time. */
private val BEIJING: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")
private val GENDER_OPTIONS = listOf("男", "女", "其他")
private const val BIO_MAX_LEN = 100
private const val FIRST_YEAR = 1900

/**
 * Loads my profile from the server once, then shows the main list or one edit page.
 */
@Composable
fun MyProfileScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(SubScreen.Main) }
    var alert by remember { mutableStateOf<String?>(null) }
    // Bumped after the load so the main page reads UserSession again.
    var loaded by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        val user = runCatching { ProfileApi.fetchProfileUser(UserSession.getSessionId(), UserSession.getUserId()) }.getOrNull()
        // While a save is unconfirmed the local value is kept.
        if (user != null && !UserSession.getProfileFieldsPreferLocal()) {
            UserSession.mergeProfileFromServerUserObject(context, user)
            loaded++
        }
    }

    val back = { screen = SubScreen.Main }
    val onAlert: (String) -> Unit = { alert = it }
    when (screen) {
        SubScreen.Main -> ProfileMain(loaded, onClose = onClose, open = { screen = it })
        SubScreen.Nickname -> EditNicknameContent(back, onAlert)
        SubScreen.Bio -> EditBioContent(back, onAlert)
        SubScreen.Gender -> EditGenderContent(back, onAlert)
        SubScreen.Birthday -> EditBirthdayContent(back, onAlert)
    }

    alert?.let { message ->
        AlertDialog(
            onDismissRequest = { alert = null },
            confirmButton = {
                TextButton(onClick = { alert = null }, content = MyProfileScreenComposables.alertConfirmLabel)
            },
            title = MyProfileScreenComposables.alertTitle,
            text = { Text(message) }
        )
    }
}

@Composable
private fun ProfileMain(loaded: Int, onClose: () -> Unit, open: (SubScreen) -> Unit) {
    // Read again for each new [loaded]; the rows stay, so a tap begun on one before the load still opens it.
    val nickname = remember(loaded) { UserSession.getNickname() }
    val bio = remember(loaded) { UserSession.getProfileBio() }
    val gender = remember(loaded) { UserSession.getProfileGender() }
    val birthday = remember(loaded) { UserSession.getProfileBirthday() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = MyProfileScreenComposables.profileTitle,
                navigationIcon = {
                    IconButton(onClick = onClose, content = MyProfileScreenComposables.profileBackIcon)
                }
            )
        }
    ) { inner ->
        Column(Modifier.padding(inner)) {
            ProfileRow("昵称", nickname) { open(SubScreen.Nickname) }
            ProfileRow("简介", bio) { open(SubScreen.Bio) }
            ProfileRow("性别", gender) { open(SubScreen.Gender) }
            ProfileRow("生日", birthday) { open(SubScreen.Birthday) }
        }
    }
}

@Composable
private fun ProfileRow(label: String, value: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Text(value?.takeIf { it.isNotBlank() } ?: "未设置", color = Color.Gray)
    }
    HorizontalDivider()
}

/** One edit page: title, back arrow and a save action in the top bar. */
@Composable
private fun EditPage(
    title: @Composable () -> Unit,
    backIcon: @Composable () -> Unit,
    saveLabel: @Composable RowScope.() -> Unit,
    onBack: () -> Unit,
    canSave: Boolean,
    onSave: () -> Unit,
    content: @Composable () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = title,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = { TextButton(onClick = onSave, enabled = canSave, content = saveLabel) }
            )
        }
    ) { inner ->
        Column(Modifier.padding(inner).padding(16.dp)) { content() }
    }
}

@Composable
private fun EditNicknameContent(onBack: () -> Unit, onAlert: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previous = remember { UserSession.getNickname() }
    val text = remember { mutableStateOf(previous ?: "") }
    val saving = remember { mutableStateOf(false) }
    EditPage(
        title = MyProfileScreenComposables.nicknameTitle,
        backIcon = MyProfileScreenComposables.nicknameBackIcon,
        saveLabel = MyProfileScreenComposables.nicknameSaveLabel,
        onBack = onBack,
        canSave = text.value.isNotBlank() && !saving.value,
        onSave = {
            saving.value = true
            scope.launch(Dispatchers.Main) { editNicknameContentSave(text.value.trim(), previous, onAlert, context, onBack, saving, text) }
        }
    ) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = MyProfileScreenComposables.nicknameFieldLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun EditBioContent(onBack: () -> Unit, onAlert: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previous = remember { UserSession.getProfileBio() }
    val text = remember { mutableStateOf((previous ?: "").take(BIO_MAX_LEN)) }
    val saving = remember { mutableStateOf(false) }
    EditPage(
        title = MyProfileScreenComposables.bioTitle,
        backIcon = MyProfileScreenComposables.bioBackIcon,
        saveLabel = MyProfileScreenComposables.bioSaveLabel,
        onBack = onBack,
        canSave = !saving.value,
        onSave = {
            val trimmed = text.value.trim()
            saving.value = true
            UserSession.applyProfileBioOptimistic(context, trimmed)
            scope.launch(Dispatchers.Main) { editBioContentSave(trimmed, saving, context, onBack, previous, BIO_MAX_LEN, onAlert, text) }
        }
    ) {
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it.take(BIO_MAX_LEN) },
            modifier = Modifier.fillMaxWidth()
        )
        Text("${text.value.length}/$BIO_MAX_LEN", color = Color.Gray)
    }
}

@Composable
private fun EditGenderContent(onBack: () -> Unit, onAlert: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previous = remember { UserSession.getProfileGender() }
    val selection = remember { mutableStateOf(previous?.takeIf { it in GENDER_OPTIONS } ?: "其他") }
    val saving = remember { mutableStateOf(false) }
    EditPage(
        title = MyProfileScreenComposables.genderTitle,
        backIcon = MyProfileScreenComposables.genderBackIcon,
        saveLabel = MyProfileScreenComposables.genderSaveLabel,
        onBack = onBack,
        canSave = !saving.value,
        onSave = {
            saving.value = true
            UserSession.applyProfileGenderOptimistic(context, selection.value)
            scope.launch(Dispatchers.Main) { editGenderContentSave(selection, saving, context, onBack, previous, onAlert, GENDER_OPTIONS) }
        }
    ) {
        GENDER_OPTIONS.forEach { option ->
            Row(
                Modifier.fillMaxWidth().clickable { selection.value = option },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selection.value == option, onClick = { selection.value = option })
                Text(option)
            }
        }
    }
}

@Composable
private fun EditBirthdayContent(onBack: () -> Unit, onAlert: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val previous = remember { UserSession.getProfileBirthday() }
    val cal = remember { mutableStateOf(ProfileDateUtils.calendarFromServerDay(previous) ?: Calendar.getInstance(BEIJING)) }
    val saving = remember { mutableStateOf(false) }
    val save = {
        val birthday = ProfileDateUtils.serverDayFromCalendar(cal.value)
        saving.value = true
        UserSession.applyProfileBirthdayOptimistic(context, birthday)
        scope.launch(Dispatchers.Main) { editBirthdayContentSave(birthday, saving, context, onBack, previous, BEIJING, onAlert, cal) }
        Unit
    }
    EditPage(
        title = MyProfileScreenComposables.birthdayTitle,
        backIcon = MyProfileScreenComposables.birthdayBackIcon,
        saveLabel = MyProfileScreenComposables.birthdaySaveLabel,
        onBack = onBack,
        canSave = !saving.value,
        onSave = save
    ) {
        BirthdayWheel(cal)
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onBack, content = MyProfileScreenComposables.birthdayCancelButton)
            Button(onClick = save, enabled = !saving.value, content = MyProfileScreenComposables.birthdaySaveButton)
        }
    }
}

/** Year, month and day wheels over [cal] (a noon Calendar in Beijing time). */
@Composable
private fun BirthdayWheel(cal: MutableState<Calendar>) {
    val year = cal.value.get(Calendar.YEAR)
    val month = cal.value.get(Calendar.MONTH) + 1
    val day = cal.value.get(Calendar.DAY_OF_MONTH)
    val lastYear = Calendar.getInstance(BEIJING).get(Calendar.YEAR)
    val onChange: (Int, Int, Int) -> Unit = { y, m, d ->
        cal.value = ProfileDateUtils.calendarFromServerDay("$y-$m-$d") ?: cal.value
    }
    Row(Modifier.fillMaxWidth()) {
        key(year, month, day) {
            val yearChange = BirthdayWheelIndexChange(FIRST_YEAR, month, onChange, day, BEIJING)
            WheelColumn((FIRST_YEAR..lastYear).toList(), year - FIRST_YEAR, { yearChange(it) }, Modifier.weight(1f))
            WheelColumn((1..12).toList(), month - 1, { i -> onChange(year, i + 1, minOf(day, daysInMonth(year, i + 1, BEIJING))) }, Modifier.weight(1f))
            WheelColumn((1..daysInMonth(year, month, BEIJING)).toList(), day - 1, { i -> onChange(year, month, i + 1) }, Modifier.weight(1f))
        }
    }
}

@Composable
private fun WheelColumn(items: List<Int>, selectedIndex: Int, onSelectedIndexChange: (Int) -> Unit, modifier: Modifier) {
    val itemHeight = 40.dp
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    // Each time scrolling stops, the item nearest the centre becomes the selection.
    LaunchedEffect(listState) {
        WheelColumnFilter(snapshotFlow { listState.isScrollInProgress })
            .collect(WheelColumnCollector(listState, items.lastIndex, selectedIndex, onSelectedIndexChange))
    }
    LazyColumn(
        state = listState,
        modifier = modifier.height(itemHeight * 5),
        contentPadding = PaddingValues(vertical = itemHeight * 2),
        flingBehavior = rememberSnapFlingBehavior(listState)
    ) {
        itemsIndexed(items) { i, value ->
            Box(Modifier.fillMaxWidth().height(itemHeight), contentAlignment = Alignment.Center) {
                Text(value.toString(), fontWeight = if (i == selectedIndex) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

/** Index of the visible item whose middle is nearest the middle of the viewport, or null if none is visible. */
internal fun centerItemIndex(layoutInfo: LazyListLayoutInfo): Int? {
    val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    return layoutInfo.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }?.index
}

/**
 * The year wheel stopped at [index] (years counted from [firstYear]): keeps [month] and [day],
 * the day cut to that month's length in [zone].
 */
internal fun onBirthdayWheelIndexChange(
    firstYear: Int,
    month: Int,
    onChange: (Int, Int, Int) -> Unit,
    day: Int,
    zone: TimeZone,
    index: Int?
) {
    val year = firstYear + (index ?: return)
    onChange(year, month, minOf(day, daysInMonth(year, month, zone)))
}

private fun daysInMonth(year: Int, month: Int, zone: TimeZone): Int =
    Calendar.getInstance(zone).apply { clear(); set(year, month - 1, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
