/*
 * Lists the short-drama filters, each carrying a title, a short badge and a subtitle for display.
 */
package com.lanmeren.app.ui.screens

enum class ShortTvFilter(
    val title: String,
    val badge: String,
    val subtitle: String,
) {
    /**
     * ALL is declared first, so it has ordinal zero and comes first when the entries are iterated.
     */
    ALL("All Dramas", "ALL", "Complete Binge Collection"),
    INDIAN("Indian / Hindi", "HINDI", "Desi Stories & Hindi Dubbed"),
    KOREAN("Korean (Hindi)", "K-DRAMA", "K-Drama Mini Series in Hindi"),
    CHINESE("Chinese (Hindi)", "C-DRAMA", "C-Drama CEO & Contract Marriage"),
    JAPANESE("Japanese (Hindi)", "J-DRAMA", "Tokyo Suspense & Romance in Hindi"),
    FOREIGN("Foreign / Global", "DUBBED", "International Dubbed & Subs"),
    CEO("Billionaire & CEO", "CEO", "Power, Wealth & Revenge"),
    ROMANCE("Romance & Love", "ROMANCE", "Steamy Encounters & Chemistry"),
    REVENGE("Comeback & Thriller", "REVENGE", "High-Stakes Payback"),
}
