/*
 * Turns a ThemeType into a fixed palette of seven colour strings in #RRGGBB form; nothing here
 * parses or checks them, so callers get the strings exactly as written. getThemeConfig is a pure
 * lookup that builds a new ThemeConfig on every call. The when is used as an expression over the
 * enum with no else branch, so adding a ThemeType constant will not compile until a matching
 * palette is added here.
 */
package com.syvivio.kiosk

/**
 * Holds one palette; as a data class, two configs built from the same theme compare equal, and
 * copy() can derive a variant without touching the table below.
 */
data class ThemeConfig(
    val primaryColor: String,
    val secondaryColor: String,
    val accentColor: String,
    val backgroundColor: String,
    val textColor: String,
    val toolbarGradientStart: String,
    val toolbarGradientEnd: String
) {
    companion object {
        fun getThemeConfig(theme: ThemeType): ThemeConfig {
            return when (theme) {
                // In all six giraffe palettes the toolbar gradient runs from primaryColor to
                // accentColor, for example #FF8A65 to #FF6E40 here, and skips secondaryColor.
                ThemeType.GIRAFFE_ORANGE -> ThemeConfig(
                    primaryColor = "#FF8A65",
                    secondaryColor = "#FF7043",
                    accentColor = "#FF6E40",
                    backgroundColor = "#FFF3E0",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#FF8A65",
                    toolbarGradientEnd = "#FF6E40"
                )
                ThemeType.GIRAFFE_BROWN -> ThemeConfig(
                    primaryColor = "#8D6E63",
                    secondaryColor = "#795548",
                    accentColor = "#6D4C41",
                    backgroundColor = "#EFEBE9",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#8D6E63",
                    toolbarGradientEnd = "#6D4C41"
                )
                // textColor here is #212121 rather than the #FFFFFF used by the other giraffe
                // palettes.
                ThemeType.GIRAFFE_YELLOW -> ThemeConfig(
                    primaryColor = "#FFD54F",
                    secondaryColor = "#FFCA28",
                    accentColor = "#FFB300",
                    backgroundColor = "#FFFDE7",
                    textColor = "#212121",
                    toolbarGradientStart = "#FFD54F",
                    toolbarGradientEnd = "#FFB300"
                )
                ThemeType.GIRAFFE_GREEN -> ThemeConfig(
                    primaryColor = "#81C784",
                    secondaryColor = "#66BB6A",
                    accentColor = "#4CAF50",
                    backgroundColor = "#E8F5E9",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#81C784",
                    toolbarGradientEnd = "#4CAF50"
                )
                ThemeType.GIRAFFE_PURPLE -> ThemeConfig(
                    primaryColor = "#BA68C8",
                    secondaryColor = "#AB47BC",
                    accentColor = "#9C27B0",
                    backgroundColor = "#F3E5F5",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#BA68C8",
                    toolbarGradientEnd = "#9C27B0"
                )
                ThemeType.GIRAFFE_BLUE -> ThemeConfig(
                    primaryColor = "#64B5F6",
                    secondaryColor = "#42A5F5",
                    accentColor = "#2196F3",
                    backgroundColor = "#E3F2FD",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#64B5F6",
                    toolbarGradientEnd = "#2196F3"
                )
                // The two system palettes instead run the gradient from primaryColor to
                // secondaryColor, and their backgrounds are #FFFFFF and #F5F5F5 rather than
                // tinted.
                ThemeType.SYSTEM_PRIMARY -> ThemeConfig(
                    primaryColor = "#6200EE",
                    secondaryColor = "#3700B3",
                    accentColor = "#03DAC6",
                    backgroundColor = "#FFFFFF",
                    textColor = "#FFFFFF",
                    toolbarGradientStart = "#6200EE",
                    toolbarGradientEnd = "#3700B3"
                )
                // With textColor #000000, this and GIRAFFE_YELLOW are the only palettes whose
                // textColor is not #FFFFFF.
                ThemeType.SYSTEM_SECONDARY -> ThemeConfig(
                    primaryColor = "#03DAC6",
                    secondaryColor = "#018786",
                    accentColor = "#6200EE",
                    backgroundColor = "#F5F5F5",
                    textColor = "#000000",
                    toolbarGradientStart = "#03DAC6",
                    toolbarGradientEnd = "#018786"
                )
            }
        }
    }
}
