/*
 * Holds two five-point coordinate sets with Euclidean distance helpers, plus tunable search and
 * timing fields; only the distance methods contain logic.
 */
package app.arabic;

public class RouteSolver {
    public double xA[] = new double[5];
    public double yA[] = new double[5];
    public double xB[] = new double[5];
    public double yB[] = new double[5];
    public double tourX[] = new double[5];
    public double tourY[] = new double[5];

    public int cursor = 0;

    public int tournamentSize = 3;

    public long maxIterations = 100;
    public long startTime;
    public long endTime;
    public long elapsed;
    public long timeLimit = 500;
    public long deadline;

    public final double distanceInFirstCoords(int v1, int v2) {
        // Example: points (0,0) and (3,4) give 5. Any index of 5 or more throws
        // ArrayIndexOutOfBoundsException.
        return Math.sqrt(Math.pow(xA[v1] - xA[v2], 2) + Math.pow(yA[v1] - yA[v2], 2));
    }

    public final double distanceInSecondCoords(int v1, int v2) {
        return Math.sqrt(Math.pow(xB[v1] - xB[v2], 2) + Math.pow(yB[v1] - yB[v2], 2));
    }
}
