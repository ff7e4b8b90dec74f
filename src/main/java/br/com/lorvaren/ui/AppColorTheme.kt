/*
 * Defines six selectable color themes, each pairing a display label with an accent color and a
 * two-stop gradient for light mode and another set for dark mode.
 */
package br.com.lorvaren.ui

import androidx.compose.ui.graphics.Color

/**
 * Entries pass their seven values by position in this constructor order, so reordering these
 * properties would silently swap colors in every entry.
 */
enum class AppColorTheme(
    val label: String,
    val lightAccent: Color,
    val darkAccent: Color,
    val lightGradientStart: Color,
    val lightGradientEnd: Color,
    val darkGradientStart: Color,
    val darkGradientEnd: Color
) {
    /**
     * Each color is an ARGB literal whose leading 0xFF makes it fully opaque; declaration order is
     * the order values() returns.
     */
    LIGHT_BLUE("Azul claro", Color(0xFF1769AA), Color(0xFF79C6FF), Color(0xFFF7FBFF), Color(0xFFDCEEFF), Color(0xFF07131F), Color(0xFF123451)),
    PURPLE("Roxo", Color(0xFF6B46C1), Color(0xFFC4A7FF), Color(0xFFFBF9FF), Color(0xFFE9DFFF), Color(0xFF120D1F), Color(0xFF35245D)),
    PINK("Rosa", Color(0xFFB83280), Color(0xFFFF9BD0), Color(0xFFFFF8FC), Color(0xFFFBE0EF), Color(0xFF1D0C16), Color(0xFF52203B)),
    RED("Vermelho", Color(0xFFB3261E), Color(0xFFFF8A80), Color(0xFFFFF8F7), Color(0xFFF9DDD9), Color(0xFF1E0C0B), Color(0xFF55211E)),
    YELLOW("Amarelo", Color(0xFF8A6500), Color(0xFFFFD166), Color(0xFFFFFCF4), Color(0xFFF8EDC8), Color(0xFF1B1608), Color(0xFF4E4015)),
    GREEN("Verde", Color(0xFF237A4B), Color(0xFF79D6A4), Color(0xFFF7FCF9), Color(0xFFDDF2E5), Color(0xFF091A12), Color(0xFF1E4A32));
}
