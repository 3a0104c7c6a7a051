/*
 * Defines a multi-objective route-finding problem for jMetal over a MorpGraph whose solutions are
 * lists of vertices. The graph comes from one of two constructors. The benchmark constructor
 * builds a synthetic grid: heights come from a peak function, obstacles remove cells, and edges
 * follow a chosen neighbourhood size. The real-map constructor imports a GraphML resource and
 * rescales it to 1024 by 1024. createSolution asks the graph for a random start-to-end path.
 * evaluate walks that path as a GraphWalk, sums per-edge costs into a map keyed by Objective, and
 * writes each sum into the slot that objectiveMapping assigns.
 */
package de.jw.morp.problem;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.graph.GraphWalk;
import org.jgrapht.io.GraphMLImporter;
import org.jgrapht.nio.ImportException;
import org.uma.jmetal.problem.AbstractGenericProblem;

/**
 * Both constructors fill objectiveMapping and the objective count before building the graph, so
 * evaluate and getName can rely on them.
 */
public class MorpProblem extends AbstractGenericProblem<PathSolution> {

	private static final Logger log = LogManager.getLogger(MorpProblem.class);

	public enum Objective {
		LENGTH, ASCENT, DESCENT, TOTAL_ELEVATION, DIFFICULTY, TIME, ACCIDENTS, SMOOTHNESS
	}

	public enum ProblemType {
		BENCHMARK, REALMAP
	}

	/**
	 * The code is what getName writes after "_P", for example "_P1" for ONEPEAK.
	 */
	public enum PeakType {
		ONEPEAK("1"), TWOPEAK("2"), THREEPEAK("3"), MATLABPEAK("M"), NOPEAK("N");

		private final String code;

		PeakType(String code){
			this.code = code;
		}

		/**
		 * Matching ignores case; unknown text returns null, and calcFunctionValue would then throw
		 * a NullPointerException when it switches on it.
		 */
		public static PeakType fromString(String text) {
			for (PeakType b : PeakType.values()) {
				if (b.code.equalsIgnoreCase(text)) {
					return b;
				}
			}
			return null;
		}

		public String getCode(){
			return code;
		}
	}

	private PeakType peakType;

	public PeakType getPeakType() {
		return peakType;
	}

	MorpGraph graph;

	List<Objective> objectives;

	/**
	 * Holds each objective's position in the objectives list, for example [LENGTH, TIME] gives
	 * LENGTH to 0 and TIME to 1. A duplicate objective keeps its last position, but the objective
	 * count still counts it twice.
	 */
	HashMap<Objective, Integer> objectiveMapping;

	ProblemType type;

	/**
	 * For the benchmark this is the grid width; for the real map it is the upper end of the range
	 * that x coordinates are scaled into.
	 */
	int xSize;

	/**
	 * Read by createGraph through the field, so it must be assigned before createGraph runs.
	 */
	private int kNeighbourhood;

	int ySize;

	private MorpNode endNode;
	/**
	 * When false, createGraph keeps only neighbours that are down-right of a node, so edges run
	 * one way.
	 */
	private boolean backtracking;

	public MorpGraph getGraph() {
		return graph;
	}



	public List<Objective> getObjectives() {
		return objectives;
	}

	public ProblemType getType() {
		return type;
	}

	public HashMap<Objective, Integer> getObjectiveMapping() {
		return objectiveMapping;
	}

	public int getkNeighbourhood() {
		return kNeighbourhood;
	}

	public int getxSize() {
		return xSize;
	}

	public int getySize() {
		return ySize;
	}

	public MorpNode getEndNode() {
		return endNode;
	}

	/**
	 * createSolution reads the end from the graph, so the field and the graph are updated together
	 * here.
	 */
	public void setEndNode(MorpNode endNode) {
		this.endNode = endNode;
		getGraph().setEnd(endNode);
	}

	public boolean isBacktracking() {
		return backtracking;
	}

	private List<Obstacle> obstacles;

	/**
	 * kNeighbourhood and peakType are assigned before createGraph because createGraph and
	 * getHeightGrid read those fields rather than parameters.
	 */
	public MorpProblem(List<Objective> objectives, int xSize, int ySize, List<Obstacle> obstacles,
					   boolean backtracking, int kNeighbourhood, PeakType peakType) {
		this.type = ProblemType.BENCHMARK;

		this.objectiveMapping = new HashMap<Objective, Integer>();

		int count = 0;
		for (Objective objective : objectives) {
			this.objectiveMapping.put(objective, count++);
		}
		this.objectives = objectives;
		setNumberOfObjectives(objectives.size());
		this.xSize = xSize;
		this.ySize = ySize;
		this.backtracking = backtracking;
		this.obstacles = obstacles;
		this.kNeighbourhood = kNeighbourhood;
		this.peakType = peakType;
		this.graph = createGraph(xSize, ySize, obstacles, backtracking);
	}


	/**
	 * xSize and ySize are set first because createOsmGraph scales coordinates with getxSize and
	 * getySize. kNeighbourhood, peakType and obstacles stay unset; the REALMAP branch of getName
	 * never reads them.
	 */
	public MorpProblem(List<Objective> objectives, String map) {

		this.xSize = 1024;
		this.ySize = 1024;

		this.type = ProblemType.REALMAP;

		this.objectiveMapping = new HashMap<Objective, Integer>();

		int count = 0;
		for (Objective objective : objectives) {
			this.objectiveMapping.put(objective, count++);
		}
		this.objectives = objectives;
		setNumberOfObjectives(objectives.size());
		this.backtracking = true;
		this.graph = createOsmGraph(map);
	}

	public File getFileFromResources(String fileName) {

		ClassLoader classLoader = getClass().getClassLoader();

		URL resource = classLoader.getResource(fileName);
		// A missing resource raises IllegalArgumentException rather than returning null.
		if (resource == null) {
			throw new IllegalArgumentException("file is not found!");
		} else {
			return new File(resource.getFile());
		}

	}

	public InputStream getStreamFromResources(String fileName) {

		ClassLoader classLoader = getClass().getClassLoader();

		// Unlike getFileFromResources, a missing resource gives null here instead of an exception.
		return classLoader.getResourceAsStream(fileName);

	}

	/**
	 * An ImportException is only printed, and the graph built so far is still returned. An
	 * IOException is rethrown unchecked.
	 */
	public MorpGraph createOsmGraph(String mapname) {
		MorpGraph g = new MorpGraph(MorpEdge.class);

		HashMap<List<Integer>, MorpNode> coordinateIndex = new HashMap<>();

		try {
			Stopwatch stopwatch = Stopwatch.createStarted();

			Reader fr = new InputStreamReader(getStreamFromResources(mapname));
			MorpNodeProvider op = new MorpNodeProvider();
			MorpEdgeProvider mep = new MorpEdgeProvider();
			GraphMLImporter<MorpNode, MorpEdge> gmli = new GraphMLImporter<>(op, mep);
			gmli.setSchemaValidation(false);
			log.info("GraphML Import startet");
			// The reader is closed as soon as the import ends.
			try (fr) {
				gmli.importGraph(g, fr);
			}
			log.info("GraphML Import beendet");


			// Lambdas need effectively final holders, hence AtomicDouble. The minima start at
			// -Double.MAX_VALUE and MAX_VALUE so the first vertex replaces them.
			AtomicDouble maxX = new AtomicDouble(-Double.MAX_VALUE);
			AtomicDouble maxY = new AtomicDouble(-Double.MAX_VALUE);
			AtomicDouble minX = new AtomicDouble(Double.MAX_VALUE);
			AtomicDouble minY = new AtomicDouble(Double.MAX_VALUE);

			g.vertexSet().stream().forEach(o -> {
				maxX.set(Math.max(o.getX(), maxX.get()));
				maxY.set(Math.max(o.getY(), maxY.get()));
				minX.set(Math.min(o.getX(), minX.get()));
				minY.set(Math.min(o.getY(), minY.get()));
			});

			// Second pass after the bounds are known: with x from 10 to 30 and xSize 1024, x=20
			// maps to 512. If every vertex shares one x, the range is zero and map yields NaN.
			g.vertexSet().stream().forEach(o -> {
				o.setX(map(o.getX(), minX.get(), maxX.get(), 0, getxSize()));
				o.setY(map(o.getY(), minY.get(), maxY.get(), 0, getySize()));
				// Keys truncate to whole cells, so two vertices in the same cell leave only the
				// last one in the index.
				coordinateIndex.put(List.of((int) o.getX(), (int) o.getY()), o);
				g.getOsmMap().put(o.getId(), o);
			});

			g.setCoordinateIndex(coordinateIndex);
			g.getrTree(true);
			g.addAccidentData();

			log.info("Graph erstellt und Obs Map gesetzt nach {}s", stopwatch.elapsed(TimeUnit.SECONDS));

		} catch (ImportException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return g;
	}

	/**
	 * Works in three phases: create a node per cell, remove the cells that obstacles occupy, then
	 * link each remaining node to its neighbours through coordinateIndex.
	 */
	public MorpGraph createGraph(int xSize, int ySize, List<Obstacle> obstacles,
								 boolean backtracking) {
		MorpGraph graph = new MorpGraph(MorpEdge.class);

		double[][] heightGrid = getHeightGrid(xSize, ySize);

		HashMap<List<Integer>, MorpNode> coordinateIndex = new HashMap<>();

		for (int x = 0; x < xSize; x++) {
			for (int y = 0; y < ySize; y++) {
				double heightVal = heightGrid[x][y];
				MorpNode mn = new MorpNode(x, y);
				mn.setProperty(MorpNode.MorpNodeProperty.HEIGHT, heightVal);
				// Node type decides edge speed and, in calcObjective, the accident cost.
				mn.setNodeType(determineType(x, y, xSize, ySize));
				graph.addVertex(mn);

				coordinateIndex.put(List.of(x, y), mn);
			}
		}

		// Obstacle cells are rounded to the nearest cell, for example 3.5 to 4, and dropped from
		// the index so no edges reach them. The assert only runs with assertions enabled.
		for (Obstacle o : obstacles) {
			for (Vector3D v3d : o.occupiedCells) {
				int x = Math.round((float) v3d.getX());
				int y = Math.round((float) v3d.getY());
				List<Integer> key = List.of(x, y);
				MorpNode mn = coordinateIndex.get(key);
				boolean removed = graph.removeVertex(mn);
				assert removed;
				coordinateIndex.remove(key);
			}
		}

		// Figure out neighbours
		for (List<Integer> coordinate : coordinateIndex.keySet()) {
			int xOrig = coordinate.get(0);
			int yOrig = coordinate.get(1);
			MorpNode origNode = coordinateIndex.get(coordinate);

			List<MorpNode> neighbourList = new ArrayList<>();

			// Traced through the loops: k=2 yields the 4 side neighbours, and k=3 yields the full
			// 3x3 ring of 8. k=4 yields 16: every offset with |x|<=1 and |y|<=2 except (0,±2),
			// plus (±2,±1) but not (±2,0) or (±2,±2).
			int k = kNeighbourhood;
			int neighbourhood = k - 2;
			
			//xValues
			for (int x = (k == 2 ? -1 : -neighbourhood); x <= (k == 2 ? 1 : neighbourhood); x++) {
				for (int y = ((x != 0 && k != 2) ? -neighbourhood : -1); y <=
						((x != 0 && k != 2) ? neighbourhood : 1); y++) {
					if (Math.abs(x) == 1 || x == 0 ||
							((x % 3 == 0) ?
									(y % 3 != 0 && y != 0) : ((x % 2 != 0) || (Math.abs(y) - 3) % 2 == 0)
							)
					) {
						// For k=2 the row x=±1 would otherwise add three cells. Bumping y from -1
						// to 0 adds only (x,0), and the next increment reaches 2 and leaves the
						// row.
						if (k == 2 && Math.abs(x)==1) { // only the direct side neighbour for k=2
							if(++y>1) { // increment y, break when y=2;
								break;
							}
						}
						// Offsets off the grid or on removed cells give null here and are filtered
						// out below, together with the node itself at offset (0,0).
						neighbourList.add(coordinateIndex.getOrDefault(List.of(xOrig + x, yOrig + y),
								null));
					}

				}
			}

			List<MorpNode> neighbourListStage1 = neighbourList.stream()
					.filter(o -> o != null && (o.getX() != xOrig || o.getY() != yOrig))
					.collect(Collectors.toList());

			MorpNode[] neighbours;
			if (!backtracking) {
				neighbours = neighbourListStage1.stream().filter(morpNode -> morpNode.isDownRightOf(origNode))
						.toArray(MorpNode[]::new);
			} else {
				neighbours = neighbourListStage1.stream().toArray(MorpNode[]::new);
			}

			// Add edges between nodes
			for (MorpNode neighbour : neighbours) {
				MorpEdge me = new MorpEdge();
				// Speed is the mean of both node-type speeds, and TIME is LENGTH divided by it.
				// With speeds 100 and 50 and length 2, SPEED is 75 and TIME is 2/75.
				me.setProperty(MorpEdge.MorpEdgeProperty.SPEED, (origNode.getNodeType().getSpeed() + neighbour.getNodeType().getSpeed()) / 2.0);
				me.setProperty(MorpEdge.MorpEdgeProperty.LENGTH, origNode.getDistanceTo(neighbour));

				me.setProperty(MorpEdge.MorpEdgeProperty.TIME, me.getProperty(MorpEdge.MorpEdgeProperty.LENGTH) / me.getProperty(MorpEdge.MorpEdgeProperty.SPEED));
				graph.addEdge(origNode, neighbour,me);

			}
		}

		graph.setCoordinateIndex(coordinateIndex);

		return graph;
	}

	/**
	 * Cell indices map onto [-3, 3) because in_max is the size itself: with xSize 100, x=0 gives
	 * -3, x=50 gives 0 and x=99 gives 2.94.
	 */
	public double[][] getHeightGrid(int xSize, int ySize) {
		double[][] heightGrid = new double[xSize][ySize];

		for (int x = 0; x < xSize; x++) {
			for (int y = 0; y < ySize; y++) {
				double localX = map(x, 0.0, xSize, -3, 3);
				double localY = map(y, 0.0, ySize, -3, 3);
				double res = calcFunctionValue(localX, localY, getPeakType());
				heightGrid[x][y] = res;
			}
		}

		return heightGrid;
	}

	/**
	 * Reads the integer coordinates as radians. At x=0, y=0, cos 0 = 1 > 0.9 gives HIGHWAY. At
	 * x=4, y=3, sin 4 is about -0.76 and cos 3 about -0.99, both below -0.4, so CITY.
	 */
	private MorpNode.MorpNodeType determineType(int x, int y, int xSize, int ySize) {
		double functionX = Math.sin(x);
		double functionY = Math.cos(y);

		if (Math.max(functionX, functionY) > 0.9) {
			return MorpNode.MorpNodeType.HIGHWAY;
		} else if (Math.max(functionX, functionY) < -0.4) {
			return MorpNode.MorpNodeType.CITY;
		}
		return MorpNode.MorpNodeType.COUNTRY;
	}

	/**
	 * Linear rescale with no clamping: map(5, 0, 10, -3, 3) = 0, and inputs outside the range map
	 * outside the output range.
	 */
	public static double map(double x, double in_min, double in_max, double out_min, double out_max) {
		return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * The expression is parsed again on every call, which getHeightGrid makes once per cell.
	 * peak1, peak2 and peak3 reach height 5 at (-1.5,-1.5), (1.5,1.5) and (1.5,-1.5). ONEPEAK at
	 * (1.5,-1.5) evaluates to 5.
	 */
	public static double calcFunctionValue(double x, double y, PeakType peakType) {
		String peaks = "3*(1-x)^2*exp(-(x^2) - (y+1)^2)" +
				" - 10*(x/5 - x^3 - y^5)*exp(-x^2-y^2) " +
				"- 1/3*exp(-(x+1)^2 - y^2)";
		String peak1 = "exp(-((x+1.5)^2) - (y+1.5)^2)*5";
		String peak2 = "exp(-(x-1.5)^2-(y-1.5)^2)*5";
		String peak3 = "exp(-(x-1.5)^2-(y+1.5)^2)*5";
		String function = "";
		switch (peakType) {
			case ONEPEAK:
				function = peak3;
				break;
			case TWOPEAK:
				function = peak1 + "+" + peak2;
				break;
			case THREEPEAK:
				function = peak1 + "+" + peak2 + "+" + peak3;
				break;
			case MATLABPEAK:
				function = peaks;
				break;
			case NOPEAK:
				// NOPEAK falls through to default, which only breaks, so the function stays a
				// constant zero.
				function = "0*x+0*y";
			default:
				break;
		}
		assert (!function.equals(""));

		Expression e = new ExpressionBuilder(function)
				.variables("x", "y")
				.build()
				.setVariable("x", x)
				.setVariable("y", y);

		return e.evaluate();
	}

	/**
	 * An objective that never accumulated, such as ASCENT on a path that only goes down, is absent
	 * from results, and its solution slot is left unchanged.
	 */
	@Override
	public void evaluate(PathSolution solution) {

		HashMap<Objective, Double> results = null;
		if (getType() == ProblemType.BENCHMARK) {
			results = calcObjective(this.objectives, solution);
		} else if (getType() == ProblemType.REALMAP) {
			results = calcObjectiveRealMap(this.objectives, solution);
		}

		for (Objective objective : results.keySet()) {
			double objectiveValue = results.get(objective);
			solution.setObjective(objectiveMapping.get(objective), objectiveValue);
		}
	}


	/**
	 * Sums along the walk's own vertex order. Accidents are read from each edge's target, so the
	 * start vertex's value is never counted, and a node without the property adds 0.
	 */
	private HashMap<Objective, Double> calcObjectiveRealMap(List<Objective> objectives,
															PathSolution solution) {

		HashMap<Objective, Double> result = new HashMap<Objective, Double>();
		GraphWalk<MorpNode, MorpEdge> path = new GraphWalk<>(getGraph(), solution.getVariables(), 1.0);
		List<MorpNode> vertices = path.getVertexList();
		int edgeIndex = 0;

		for (MorpEdge me : path.getEdgeList()) {
			// Source and target follow the path's own order: on the undirected map an edge may be
			// walked against its stored direction.
			MorpNode source = vertices.get(edgeIndex);
			MorpNode target = vertices.get(++edgeIndex);

			double length = me.getProperty(MorpEdge.MorpEdgeProperty.LENGTH);

			if (objectives.contains(Objective.ASCENT)) { // adds on the ascent
				double tempAscent =
						target.getProperty(MorpNode.MorpNodeProperty.HEIGHT) -
								source.getProperty(MorpNode.MorpNodeProperty.HEIGHT);

				if (tempAscent > 0) {
					result.put(Objective.ASCENT, result.getOrDefault(Objective.ASCENT, 0.0) + tempAscent);
				}
			}

			if (objectives.contains(Objective.LENGTH)) { // This adds up the length
				result.put(Objective.LENGTH, result.getOrDefault(Objective.LENGTH, 0.0) + length);
			}

			if (objectives.contains(Objective.TIME)) { // This adds up the time
				double time = me.getProperty(MorpEdge.MorpEdgeProperty.TIME);
				result.put(Objective.TIME, result.getOrDefault(Objective.TIME, 0.0) + time);
			}

			if (objectives.contains(Objective.ACCIDENTS)) { // This adds up the accidents


				Double toBeAdded; // Accidents is a sum in the real map
				toBeAdded = target.getProperty(MorpNode.MorpNodeProperty.ACCIDENTS);
				if (toBeAdded == null){
					toBeAdded = 0.0;
				}

				result.put(Objective.ACCIDENTS, result.getOrDefault(Objective.ACCIDENTS, 0.0) + toBeAdded);
			}


		}

		// getLength is the edge count, so i visits only inner vertices. With 4 vertices, angles
		// are taken at vertices 1 and 2, each between its predecessor and successor.
		if (objectives.contains(Objective.SMOOTHNESS)) {
			MorpNode pred = path.getStartVertex();
			List<MorpNode> nodeList = path.getVertexList();

			for (int i = 1; i < path.getLength(); i++) {
				MorpNode o = nodeList.get(i);
				double degrees = o.angleBetweenNodes(pred, nodeList.get(i + 1));
				result.put(Objective.SMOOTHNESS, result.getOrDefault(Objective.SMOOTHNESS, 0.0) + degrees);
				pred = o;
			}
		}

		return result;
	}

	/**
	 * Unlike the real-map version, source and target come from the graph's stored edge direction.
	 */
	private HashMap<Objective, Double> calcObjective(List<Objective> objectives,
													 PathSolution solution) {

		HashMap<Objective, Double> result = new HashMap<Objective, Double>();
		GraphWalk<MorpNode, MorpEdge> path = new GraphWalk<>(getGraph(), solution.getVariables(), 1.0);

		for (MorpEdge me : path.getEdgeList()) {
			MorpNode source = getGraph().getEdgeSource(me);
			MorpNode target = getGraph().getEdgeTarget(me);

			double length = me.getProperty(MorpEdge.MorpEdgeProperty.LENGTH);

			if (objectives.contains(Objective.ASCENT)) { // adds on the ascent
				double tempAscent =
						target.getProperty(MorpNode.MorpNodeProperty.HEIGHT) -
								source.getProperty(MorpNode.MorpNodeProperty.HEIGHT);

				if (tempAscent > 0) {
					result.put(Objective.ASCENT, result.getOrDefault(Objective.ASCENT, 0.0) + tempAscent);
				}
			}

			if (objectives.contains(Objective.LENGTH)) { // This adds up the length
				result.put(Objective.LENGTH, result.getOrDefault(Objective.LENGTH, 0.0) + length);
			}

			if (objectives.contains(Objective.TIME)) { // This adds up the time
				double time = me.getProperty(MorpEdge.MorpEdgeProperty.TIME);
				result.put(Objective.TIME, result.getOrDefault(Objective.TIME, 0.0) + time);
			}

			if (objectives.contains(Objective.ACCIDENTS)) { // This adds up the accidents

				double toBeAdded;
				// Accident cost per edge: differing types add 2, CITY to CITY adds 3, COUNTRY to
				// COUNTRY adds 1, and any other same-type pair, such as HIGHWAY to HIGHWAY, adds
				// 0.2. A CITY, CITY, COUNTRY path scores 3 + 2 = 5.
				if (source.getNodeType() != target.getNodeType()) {
					toBeAdded = 2;
				} else if (source.getNodeType() == MorpNode.MorpNodeType.CITY && target.getNodeType() == MorpNode.MorpNodeType.CITY) {
					toBeAdded = 3;
				} else if (source.getNodeType() == MorpNode.MorpNodeType.COUNTRY && target.getNodeType() == MorpNode.MorpNodeType.COUNTRY) {
					toBeAdded = 1;
				} else {
					toBeAdded = 0.2;
				}

				result.put(Objective.ACCIDENTS, result.getOrDefault(Objective.ACCIDENTS, 0.0) + toBeAdded);
			}


		}

		if (objectives.contains(Objective.SMOOTHNESS) && getType() != ProblemType.REALMAP && getType() == ProblemType.BENCHMARK) {
			MorpNode pred = path.getStartVertex();
			List<MorpNode> nodeList = path.getVertexList();

			for (int i = 1; i < path.getLength(); i++) {
				MorpNode o = nodeList.get(i);
				double degrees = o.angleBetweenNodes(pred, nodeList.get(i + 1));
				result.put(Objective.SMOOTHNESS, result.getOrDefault(Objective.SMOOTHNESS, 0.0) + degrees);
				pred = o;
			}
		}

		return result;
	}

	@Override
	public PathSolution createSolution() {

		// The path runs from the graph's start to its end, so the end must be set on the graph
		// first, as setEndNode does.
		return new PathSolution(graph.getRandomPathAssured(graph.getStart(), graph.getEnd()), getNumberOfObjectives());
	}

	public void setProblemName(String name) {
		setName(name);
	}

	/**
	 * Built from the fields on each call. For example, [LENGTH, TIME], no obstacles, a 10x20 grid,
	 * ONEPEAK, k=3 and backtracking give "LETI_X10_Y20_P1_K3_BT".
	 */
	@Override
	public String getName() {
		String name = "";
		if (type == ProblemType.BENCHMARK) {
			name = printObjectiveNames(objectives) + printObstacleNames(obstacles)
					+ "X" + xSize + "_Y" + ySize + "_P" + peakType.getCode()+ "_K" + kNeighbourhood + "_B" + (backtracking?"T":"F");
		} else if (type == ProblemType.REALMAP) {
			name = printObjectiveNames(objectives) + "REALMAP";
		}
		return name;
	}

	public static String printObjectiveNames(List<Objective> objectives) {
		StringBuilder sb1 = new StringBuilder();
		for (Objective objective : objectives) {
			// The first two letters of each Objective name are all distinct (LE, AS, DE, TO, DI,
			// TI, AC, SM), so the prefix identifies each one.
			sb1.append(objective.toString().substring(0, 2));
		}
		sb1.append("_");
		return sb1.toString();
	}

	public static String printObstacleNames(List<Obstacle> obstacles) {
		StringBuilder sb1 = new StringBuilder();
		for (Obstacle obstacle : obstacles) {
			// Each obstacle adds its type's first two letters and an underscore, so no obstacles
			// adds nothing.
			sb1.append(obstacle.getObstacleType().toString().substring(0, 2) + "_");
		}
		return sb1.toString();
	}

}
