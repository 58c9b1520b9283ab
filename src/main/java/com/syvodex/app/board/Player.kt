/*
 * The two sides of a 1v1 match. Red owns tokens 1–4, its yard has its corner at (0,9) and it
 * enters the ring at (6,13), index 39; yellow (gold) owns tokens 5–8, its yard corner is (9,0) and
 * it enters at (8,1), index 13. Each home column runs from the cell after the player's step 50
 * towards the centre, and finishPos is that player's spot in the centre.
 */
package com.syvodex.app.board

enum class Player(
    val firstTokenId: Int,
    val yardCorner: Pair<Int, Int>,
    val startIndex: Int,
    val homeColumn: List<Pair<Int, Int>>,
    val finishPos: Pair<Float, Float>
) {
    RED(1, 0 to 9, 39, (13 downTo 9).map { 7 to it }, 7.5f to 8.1f),
    YELLOW(5, 9 to 0, 13, (1..5).map { 7 to it }, 7.5f to 6.9f);

    val opponent: Player get() = if (this == RED) YELLOW else RED
}
