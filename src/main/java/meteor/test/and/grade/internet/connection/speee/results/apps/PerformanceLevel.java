/*
 * Grades from best to worst; score runs from 0 (AWESOME) to 3 (POOR).
 */
package meteor.test.and.grade.internet.connection.speee.results.apps;

public enum PerformanceLevel {
    AWESOME(0),
    VERY_GOOD(1),
    OK(2),
    POOR(3);

    public int score;

    PerformanceLevel(int score) {
        this.score = score;
    }
}
