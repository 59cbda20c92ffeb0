package io.talvitia.wallet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 浮签 · 色板外观层（Compose 侧）。
 *
 * TalvitiaColors 是色板**只读访问器**：每个 token 是 `get()`，读取当前注册的 [TalvitiaPalette]。
 * 当前色板由 [apply] 切换，初始为亮色色板。
 *
 * 取色原则：色板类 token 一律经此处读取，组件内不写明暗分支或硬编码色。
 */
object TalvitiaColors {
    /**
     * A plain var, not Compose state. Reading a token inside a composable does not subscribe to
     * changes, so apply alone does not trigger recomposition. New colors appear only where the
     * reads run again. Starts as LightPalette.
     */
    private var p: TalvitiaPalette = LightPalette

    /** 注册当前色板。 */
    fun apply(palette: TalvitiaPalette) {
        // Swaps the whole palette in one step, so every token, isDark included, switches together.
        // The last call wins.
        p = palette
    }

    // ───────────────────── 常规表面 / 边界 / 墨色 ─────────────────────

    /** 是否深色模式（来自当前 palette）。 */
    val isDark: Boolean get() = p.dark
    /** 页面底层 */
    val bg: Color get() = p.bg
    /** 资金卡片主表面 */
    val surface: Color get() = p.surface
    /** 柔和卡片表面 */
    val cardSoft: Color get() = p.cardSoft
    /** 凹陷/底板表面（chip、网格格、次要资产卡底） */
    val surfaceSunken: Color get() = p.surfaceSunken
    /** 极细描边（发丝线） */
    val hairline: Color get() = p.hairline
    /** 分割线 */
    val divider: Color get() = p.divider
    /** 输入框描边 */
    val border: Color get() = p.border
    /** 聚焦描边（品牌色） */
    val borderFocus: Color get() = p.borderFocus
    /** 主文字（近黑墨色） */
    val ink: Color get() = p.ink
    /** 次文字 */
    val inkSub: Color get() = p.inkSub
    /** 弱文字 / 占位 */
    val inkFaint: Color get() = p.inkFaint
    /** 主文字的别名（text / textPrimary） */
    val text: Color get() = p.ink
    val textPrimary: Color get() = p.ink
    /** 次文字的别名（textSecondary / text2 / inkSoft / onSurfaceMuted） */
    val textSecondary: Color get() = p.inkSub
    val text2: Color get() = p.inkSub
    val inkSoft: Color get() = p.inkSub
    val onSurfaceMuted: Color get() = p.inkSub
    /** 弱文字的别名 */
    val onSurfaceFaint: Color get() = p.inkFaint
    /** 卡片底色的别名 */
    val cardBg: Color get() = p.surface

    // ───────────────────── 品牌 ─────────────────────

    /** 品牌强调（主按钮填充 / 选中 / 进度 / FAB） */
    val brand: Color get() = p.brand
    /** 品牌深（文字、图标强调） */
    val brandDeep: Color get() = p.brandDeep
    /** 品牌浅（徽标/激活 chip 底） */
    val brandSoft: Color get() = p.brandSoft
    /** 品牌更浅（徽标描边） */
    val brandBright: Color get() = p.brandBright
    /** 品牌强调的别名 */
    val brandPrimary: Color get() = p.brand

    // ───────────────────── 渐变 / 玻璃 ─────────────────────

    /** 品牌渐变（主按钮、CTA） */
    val heroGradient: List<Color> get() = p.heroGradient
    /** 品牌强调渐变（进度强调、欢迎句强调色） */
    val heroAccent: List<Color> get() = p.heroAccent
    /** 渐变/玻璃上的高对比前景 */
    val onHero: Color get() = p.onHero
    val onHeroSub: Color get() = p.onHeroSub
    /** 液态玻璃 */
    val glass: Color get() = p.glass
    /**
     * glassTint and glassFallback become the tint and fallbackTint of TalvitiaGlass.barStyle, and
     * glass is its backgroundColor.
     */
    val glassTint: Color get() = p.glassTint
    val glassFallback: Color get() = p.glassFallback
    val glassPanel: Color get() = p.glassPanel
    val glassPanelSoft: Color get() = p.glassPanelSoft
    val glassPanelBorder: Color get() = p.glassPanelBorder
    val glassOverlay: Color get() = p.glassOverlay

    // ───────────────────── 语义（accent / 危险 / 成功） ─────────────────────

    /** 「入账 / 提升」强调色：入站地址高亮、二维码描边、链上面板左条、审计时间线、
     *  审计导出主按钮。 */
    val accent: Color get() = p.accent
    val accentSoft: Color get() = p.accentSoft

    /** 危险 / 支出 / 警告 */
    val danger: Color get() = p.danger
    val dangerSoft: Color get() = p.dangerSoft

    /** 成功 / 已签名 */
    val success: Color get() = p.success
    val successSoft: Color get() = p.successSoft

    /** 大地色：金（徽标/门限，同 accent）、鼠尾草绿（收入，同 success）、陶土红（支出，同 danger） */
    val gold: Color get() = p.accent
    val sage: Color get() = p.success
    val clay: Color get() = p.danger

    // ───────────────────── 背景光球 ─────────────────────

    /** 背景光球 */
    val orb1: Color get() = p.orb1
    val orb2: Color get() = p.orb2
    val orb3: Color get() = p.orb3
}
