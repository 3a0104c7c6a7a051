/*
 * Represents a set of blocked grid cells, each a Vector3D with z fixed at 0, and builds such sets
 * for the built-in layouts. create chooses the layout from the ObstacleType: a checkerboard of
 * cells with odd x and odd y, a filled circle computed with an exp4j expression, or no cells at
 * all. For every type except NOOBSTACLE, it then removes the end corner (xSize - 1, ySize - 1)
 * from the set. If nothing is left after that, it adds the centre cell.
 */
package de.jw.morp.problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class Obstacle {

    Set<Vector3D> occupiedCells;

    public enum ObstacleType {
        LAKE("LA"),
        CHECKBOARD("CH"),
        NOOBSTACLE("NO"),
        GENERIC("GE"),
        ;

        private final String code;

        ObstacleType(String code) {
            this.code = code;
        }

        /**
         * Matches the two-letter code ignoring case, so "la" gives LAKE; unknown or null text
         * returns null.
         */
        public static ObstacleType fromString(String text) {
            for (ObstacleType b : ObstacleType.values()) {
                if (b.code.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }
    }

    private ObstacleType obstacleType;

    public ObstacleType getObstacleType() {
        return obstacleType;
    }

    public Obstacle(Set<Vector3D> cells, ObstacleType obstacleType) {
        this.occupiedCells = cells;
        this.obstacleType = obstacleType;
    }

    public Obstacle(Set<Vector3D> occupiedCells) {
        this.occupiedCells = occupiedCells;
        this.obstacleType = ObstacleType.GENERIC;
    }

    public static Obstacle create(ObstacleType obstacleType, int xSize, int ySize) {
        Set<Vector3D> occupied = new HashSet<>();

        // GENERIC has no case, so its set stays empty and reaches the fallback below, which adds
        // only the centre cell.
        switch (obstacleType) {
            case CHECKBOARD -> {
                // x starts at 1 and steps by 2, so x % 2 is always 1 and y also takes only odd
                // values. A 4 by 4 grid gives (1,1), (1,3), (3,1) and (3,3), and (3,3) is then
                // removed as the end corner.
                for (int x = 1; x < xSize; x += 2) {
                    for (int y = x % 2; y < ySize; y += 2) {
                        Vector3D o = new Vector3D(x, y, 0);
                        occupied.add(o);
                    }
                }
            }
            case LAKE -> {
                occupied.addAll(
                        createSampleObstaclesCircle(
                                0.25d, xSize, ySize)); // 1/4
            }
            // Returns before the end-corner removal and the fallback, so this obstacle has no
            // cells.
            case NOOBSTACLE -> {
                return new Obstacle(occupied, obstacleType);
            }
        }

        Vector3D endNode = new Vector3D(xSize - 1, ySize - 1, 0);

        if (occupied.contains(endNode)) {
            occupied.remove(endNode);
        }

        // The centre uses integer division: a 12 by 12 grid gives (6, 6).
        if (occupied.size() == 0) {
            occupied.add(new Vector3D(xSize / 2, ySize / 2, 0));
        }

        return new Obstacle(occupied, obstacleType);
    }

    /**
     * Marks each cell where (x - size/2)^2 + (y - size/2)^2 <= (size * radiusRate)^2, using xSize
     * as size for both axes. With size 12 and rate 0.25, the centre is (6, 6) and the radius is 3.
     * Cell (9, 6) gives 9 - 9 = 0 and is included; (10, 6) gives 16 - 9 = 7 and is not.
     */
    private static Set<Vector3D> createSampleObstaclesCircle(
            double radiusRate, double xSize, double ySize) {
        Set<Vector3D> result = new HashSet<>();

        String function = "(x-size/2)^2+(y-size/2)^2-(size*radiusrate)^2";
        Expression ground =
                new ExpressionBuilder(function)
                        .variables("x", "y", "size", "radiusrate")
                        .build();

        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {

                // A single Expression is reused, with all variables set again for each cell before
                // it is evaluated.
                ground
                        .setVariable("x", x)
                        .setVariable("y", y)
                        .setVariable("size", xSize)
                        .setVariable("radiusrate", radiusRate);
                double resultVal = ground.evaluate();
                if (resultVal <= 0) {
                    result.add(new Vector3D(x, y, 0));
                }
            }
        }
        return result;
    }

    private static Set<Vector3D> createSampleObstaclesSymmetricCircle(
            double radiusRate, double xSize, double ySize) {
        Set<Vector3D> result = new HashSet<>();

        double radius = xSize * radiusRate;
        int xM = (int) Math.round(xSize / 2);
        int yM = (int) Math.round(ySize / 2);

        for (int x = 0; x <= xSize / 2; x++) {
            double y1 = circlePlus(radius, xM, yM, x);
            double y2 = circleMinus(radius, xM, yM, x);

            if (Double.isNaN(y1) || Double.isNaN(y2)) {
                continue;
            }

            List<Integer> yList = new ArrayList<>();
            yList.add((int) Math.round(y1));
            yList.add((int) Math.round(y2));

            if (x < xSize / 2) {
                double nextYPlus = circlePlus(radius, xM, yM, x + 1) + 1;
                if ((y1 + 1) < nextYPlus) {
                    IntStream.range((int) Math.round(y1), (int) Math.round(nextYPlus))
                            .forEach(
                                    i -> {
                                        yList.add(i);
                                        yList.add((int) (ySize - i));
                                    });
                }
            }

            Collections.sort(yList);
            int finalX = x;
            IntStream.range(yList.get(0), yList.get(yList.size() - 1))
                    .forEach(
                            i -> {
                                Vector3D o1 = new Vector3D(finalX, i, 0);
                                result.add(o1);
                            });
        }

        for (Vector3D pos : new ArrayList<>(result)) {

            Vector3D o = new Vector3D(xSize - pos.getX(), pos.getY(), 0);

            result.add(o);
        }

        return result;
    }

    private static double circleMinus(double radius, int xM, int yM, int x) {
        return yM - circlePartFunction(radius, xM, x);
    }

    private static double circlePlus(double radius, int xM, int yM, int x) {
        return yM + circlePartFunction(radius, xM, x);
    }

    /**
     * Returns sqrt(radius^2 - (x - xM)^2), the vertical distance from the centre row to the circle
     * at column x; when |x - xM| is greater than the radius, the result is NaN.
     */
    private static double circlePartFunction(double radius, int xM, int x) {
        return Math.sqrt(Math.pow(radius, 2) - Math.pow(x - xM, 2));
    }
}
