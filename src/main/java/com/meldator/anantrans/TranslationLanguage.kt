/*
 * Describes the languages offered for translation, each pairing a short code with an English name,
 * a native-script name and, through a lookup table, a Chinese label. The companion holds the fixed
 * auto-detect entry, the ordered supported list and the private Chinese-label map. byCode turns a
 * code string back into an entry, returning null when nothing matches. Codes are compared exactly,
 * so "zh-Hant" and "zh-hant" are different keys.
 */
package com.meldator.anantrans

/**
 * Equality comes from the data class and covers only code, englishName and displayName.
 * chineseDescription is computed in the body, so it takes no part in equals, hashCode or copy.
 */
data class TranslationLanguage(
    val code: String,
    val englishName: String,
    val displayName: String,
) {
    /**
     * Codes with no entry in ChineseDescriptions fall back to displayName, so a language added to
     * supported without a map entry still gets a label.
     */
    val chineseDescription: String
        get() = ChineseDescriptions[code] ?: displayName

    companion object {
        /**
         * auto has its own key in ChineseDescriptions, so its chineseDescription is the longer map
         * text rather than its displayName.
         */
        val auto = TranslationLanguage("auto", "Auto detect", "自动检测")

        /**
         * auto is not in this list. Anything needing it must add auto separately or go through
         * byCode.
         */
        val supported = listOf(
            TranslationLanguage("zh", "Chinese", "中文"),
            TranslationLanguage("en", "English", "English"),
            TranslationLanguage("fr", "French", "Français"),
            TranslationLanguage("pt", "Portuguese", "Português"),
            TranslationLanguage("es", "Spanish", "Español"),
            TranslationLanguage("ja", "Japanese", "日本語"),
            TranslationLanguage("tr", "Turkish", "Türkçe"),
            TranslationLanguage("ru", "Russian", "Русский"),
            TranslationLanguage("ar", "Arabic", "العربية"),
            TranslationLanguage("ko", "Korean", "한국어"),
            TranslationLanguage("th", "Thai", "ไทย"),
            TranslationLanguage("it", "Italian", "Italiano"),
            TranslationLanguage("de", "German", "Deutsch"),
            TranslationLanguage("vi", "Vietnamese", "Tiếng Việt"),
            TranslationLanguage("ms", "Malay", "Bahasa Melayu"),
            TranslationLanguage("id", "Indonesian", "Bahasa Indonesia"),
            TranslationLanguage("tl", "Filipino", "Filipino"),
            TranslationLanguage("hi", "Hindi", "हिन्दी"),
            TranslationLanguage("zh-Hant", "Traditional Chinese", "繁體中文"),
            TranslationLanguage("pl", "Polish", "Polski"),
            TranslationLanguage("cs", "Czech", "Čeština"),
            TranslationLanguage("nl", "Dutch", "Nederlands"),
            TranslationLanguage("km", "Khmer", "ខ្មែរ"),
            TranslationLanguage("my", "Burmese", "မြန်မာ"),
            TranslationLanguage("fa", "Persian", "فارسی"),
            TranslationLanguage("gu", "Gujarati", "ગુજરાતી"),
            TranslationLanguage("ur", "Urdu", "اردو"),
            TranslationLanguage("te", "Telugu", "తెలుగు"),
            TranslationLanguage("mr", "Marathi", "मराठी"),
            TranslationLanguage("he", "Hebrew", "עברית"),
            TranslationLanguage("bn", "Bengali", "বাংলা"),
            TranslationLanguage("ta", "Tamil", "தமிழ்"),
            TranslationLanguage("uk", "Ukrainian", "Українська"),
            TranslationLanguage("bo", "Tibetan", "བོད་སྐད"),
            TranslationLanguage("kk", "Kazakh", "Қазақша"),
            TranslationLanguage("mn", "Mongolian", "Монгол"),
            TranslationLanguage("ug", "Uyghur", "ئۇيغۇرچە"),
            TranslationLanguage("yue", "Cantonese", "粵語"),
        )

        /**
         * Only chineseDescription reads this map. Every code in supported, plus auto, has a key
         * here, so the displayName fallback is not reached for the current entries.
         */
        private val ChineseDescriptions = mapOf(
            "auto" to "自动识别输入语言",
            "zh" to "中文",
            "en" to "英语",
            "fr" to "法语",
            "pt" to "葡萄牙语",
            "es" to "西班牙语",
            "ja" to "日语",
            "tr" to "土耳其语",
            "ru" to "俄语",
            "ar" to "阿拉伯语",
            "ko" to "韩语",
            "th" to "泰语",
            "it" to "意大利语",
            "de" to "德语",
            "vi" to "越南语",
            "ms" to "马来语",
            "id" to "印度尼西亚语",
            "tl" to "菲律宾语",
            "hi" to "印地语",
            "zh-Hant" to "繁体中文",
            "pl" to "波兰语",
            "cs" to "捷克语",
            "nl" to "荷兰语",
            "km" to "高棉语",
            "my" to "缅甸语",
            "fa" to "波斯语",
            "gu" to "古吉拉特语",
            "ur" to "乌尔都语",
            "te" to "泰卢固语",
            "mr" to "马拉地语",
            "he" to "希伯来语",
            "bn" to "孟加拉语",
            "ta" to "泰米尔语",
            "uk" to "乌克兰语",
            "bo" to "藏语",
            "kk" to "哈萨克语",
            "mn" to "蒙古语",
            "ug" to "维吾尔语",
            "yue" to "粤语",
        )

        fun byCode(code: String): TranslationLanguage? {
            // Checked separately because supported never contains auto.
            if (code == auto.code) {
                return auto
            }
            // Linear scan in list order, where the first match wins, so a duplicated code would
            // always resolve to the earlier entry. For example, byCode("yue") walks all 38 entries
            // to the last one, while byCode("xx") or an unknown code returns null.
            return supported.firstOrNull { it.code == code }
        }
    }
}
