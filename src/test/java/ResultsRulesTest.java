import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The results page's grades and rating (GameCanvas.computeScore) over the shipped tables of /3:
 * thresholds 30, 20, 10 for the counted stats, 0, 1, 3 for continues (lower is better), grade
 * bonuses 10, 5, 2, 0 and rating thresholds 40, 30, 20, 10.
 */
public class ResultsRulesTest extends TestDevice {

    @Before
    public void setTables() throws Exception {
        short[] counted = {30, 20, 10};
        set("gradeThresholds", new short[][] {counted, counted, counted, {0, 1, 3}});
        set("ratingThresholds", new short[] {40, 30, 20, 10});
        set("gradeBonuses", new short[] {10, 5, 2, 0});
        set("grades", new short[4]);
        GameCanvas.chapter = 0;
    }

    @Test
    public void eachStatTakesTheFirstThresholdItMeetsAndTheTotalPicksTheRating() throws Exception {
        // Grades 1, 0, 3, 2: bonuses 17; stats 20 + 2 x 35 + 2 x 9 - 10 x 2 + 10 x 1 = 98.
        assertEquals(5, score(20, 35, 9, 2, 1));
        assertArrayEquals(new short[] {1, 0, 3, 2}, (short[]) get("grades"));
        // Grades 1, 3, 3, 0: 15 + 20 = 35 meets 30 but not 40.
        assertEquals(4, score(20, 0, 0, 0, 0));
    }

    @Test
    public void continuesCountAtMostFiveAndChaptersWithFlag8DropStats124() throws Exception {
        // 7 continues count as 5: 10 + 60 - 50 = 20.
        assertEquals(3, score(60, 0, 0, 7, 0));

        // Chapter 3 (chapterFlags 153 has bit 8): stats 1, 2 and 4 are zeroed and their old grades
        // left out, and a continue costs 3: 10 + 40 - 3 x 4 = 38.
        GameCanvas.chapter = 2;
        set("grades", new short[4]);
        assertEquals(4, score(40, 50, 50, 4, 3));
        assertEquals(0, GameCanvas.levelStats[1] + GameCanvas.levelStats[2] + GameCanvas.levelStats[4]);
    }

    /** Sets stats 0-4, runs computeScore and returns the rating (stat 5). */
    private static int score(int... stats) throws Exception {
        for (int i = 0; i < 5; i++) {
            GameCanvas.levelStats[i] = (short) stats[i];
        }
        Method compute = GameCanvas.class.getDeclaredMethod("computeScore");
        compute.setAccessible(true);
        compute.invoke(null);
        return GameCanvas.levelStats[5];
    }
}
