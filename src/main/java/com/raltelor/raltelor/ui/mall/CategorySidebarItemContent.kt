/*
 * Renders one category sidebar row. It looks up the key at the given index, takes its display text
 * from categoryLabel, and calls onSelect with that key when tapped. A row is active when its key
 * equals activeKey, which also switches its text to semibold and a darker grey.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 分类侧栏的单项：选中项带描边与白色背景。 */
class CategorySidebarItemContent(
    private val items: List<String>,
    private val activeKey: String,
    private val categories: List<MallCategoryNode>,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must fall within items; any other index throws.
        val key = items[index]
        val active = activeKey == key
        val label = categoryLabel(key, categories)
        // The lambda is remembered per onSelect and key, so the same click handler is reused
        // across recompositions until either changes.
        val onClick = remember(onSelect, key) { { onSelect(key) } }
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .then(
                    if (active) {
                        // Border and background come before padding in the chain, so they span the
                        // whole padded row rather than only the text.
                        Modifier
                            .border(3.dp, AccentAmber, RoundedCornerShape(0.dp))
                            .background(Color.White)
                    } else Modifier,
                )
                .padding(start = 14.dp, top = 14.dp, end = 5.dp, bottom = 14.dp)
        Text(
            text = label,
            modifier = rowModifier,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) Color(0xFF222222) else Color(0xFF666666),
        )
    }
}
