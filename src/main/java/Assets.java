/*
 * The data of the race being driven; RaceScene.start fills it and the canvas clears it after the
 * race so the memory is free for the menus.
 */

/**
 * Static holders, null while no race is built.
 */
final class Assets {
    /** One row per car on the track: distance, lane, speed, laps, cruising speed and colour (RaceScene's CAR_*). */
    static int[][] raceObjects;
    /** The track's segments: the curve of each segment, negative to the left. */
    static int[] raceResources;
}
