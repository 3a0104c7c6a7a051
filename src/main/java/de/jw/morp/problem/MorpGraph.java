/*
 * Directed weighted graph of MorpNode and MorpEdge with lookup aids and three ways to find paths.
 * A coordinate index maps integer (x, y) pairs to nodes and feeds a lazily built R-tree, which
 * addAccidentData uses to attach accident records to their nearest node. Paths come from a
 * contraction-hierarchy search built on first use, from random walks pruned of loops, or from a
 * depth-first enumeration of simple paths. That enumeration hands full batches to an
 * ExhaustiveSearch on a dedicated ForkJoinPool. It keeps its batch, counter and stopwatch in
 * instance fields, and printAllPaths resets the counter and stopwatch before the recursion reads
 * them.
 */
package de.jw.morp.problem;

import com.github.davidmoten.rtree2.Entry;
import com.github.davidmoten.rtree2.RTree;
import com.github.davidmoten.rtree2.geometry.Geometries;
import com.github.davidmoten.rtree2.geometry.Point;
import com.github.davidmoten.rtree2.internal.EntryDefault;
import com.google.common.base.Stopwatch;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.HeaderColumnNameTranslateMappingStrategy;

import de.jw.morp.run.ExhaustiveSearch;
import de.jw.morp.run.realmap.Accident;
import de.jw.morp.run.realmap.CoordinateTransform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jgrapht.GraphPath;
import org.jgrapht.Graphs;
import org.jgrapht.alg.shortestpath.ContractionHierarchyBidirectionalDijkstra;
import org.jgrapht.alg.shortestpath.ContractionHierarchyPrecomputation;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.GraphWalk;
import org.jgrapht.traverse.RandomWalkIterator;
import org.locationtech.jts.geom.Coordinate;

public class MorpGraph extends DefaultDirectedWeightedGraph<MorpNode, MorpEdge> {

	private final static Logger log = LogManager.getLogger(MorpGraph.class);

	public RTree<MorpNode, Point> getrTree() {
		return getrTree(false);
	}

	/**
	 * The tree is built once from every coordinateIndex entry and then cached. The realMap flag
	 * matters only on the first call, and later calls get the cached tree whatever they pass. With
	 * realMap each point is the node's lon/lat as a geographic point; otherwise it is the integer
	 * key (x, y) as a planar point. Nodes absent from coordinateIndex never enter the tree.
	 */
	public RTree<MorpNode, Point> getrTree(boolean realMap) {
		if (rTree == null) {
			rTree = RTree.create(coordinateIndex.keySet().stream().map(key -> {
				Point p1;
				if (realMap) {
					MorpNode o = coordinateIndex.get(key);
					p1 = Geometries.pointGeographic(o.getLon(), o.getLat());
				} else {
					p1 = Geometries.point(key.get(0), key.get(1));
				}
				return new EntryDefault<MorpNode, Point>(coordinateIndex.get(key), p1);
			}).collect(Collectors.toList()));
		}
		return rTree;
	}

	private RTree<MorpNode, Point> rTree = null;
	private MorpNode start;
	private MorpNode end;
	/**
	 * Keys are two-element lists (x, y) of integer coordinates, read in that order by getrTree and
	 * getNodeFromCoordinate.
	 */
	private HashMap<List<Integer>, MorpNode> coordinateIndex;

	public MorpNode getStart() {
		return start;
	}

	public void setStart(MorpNode start) {
		this.start = start;
	}

	public MorpNode getEnd() {
		return end;
	}

	public void setEnd(MorpNode end) {
		this.end = end;
	}

	public HashMap<List<Integer>, MorpNode> getCoordinateIndex() {
		return coordinateIndex;
	}

	public void setCoordinateIndex(HashMap<List<Integer>, MorpNode> coordinateIndex) {
		this.coordinateIndex = coordinateIndex;
	}

	public HashMap<String, MorpNode> getOsmMap() {
		return osmMap;
	}

	private HashMap<String, MorpNode> osmMap;

	public MorpGraph(Class<? extends MorpEdge> edgeClass) {
		super(edgeClass);
		osmMap = new HashMap<>();
		coordinateIndex = new HashMap<>();
	}

	public MorpNode getNodeFromCoordinate(int x, int y) {
		return coordinateIndex.getOrDefault(List.of(x, y), null);
	}

	ContractionHierarchyBidirectionalDijkstra<MorpNode, MorpEdge> hierarchyBidirectionalDijkstra = null;
	Stopwatch searchStopwatch;

	public GraphPath<MorpNode, MorpEdge> getCHPath(MorpNode start, MorpNode end) {
		// The hierarchy is computed on the first call and reused afterwards, so later searches see
		// the graph as it was at that moment.
		if (hierarchyBidirectionalDijkstra == null) {
			log.info("Creating hierarchies...");
			hierarchyBidirectionalDijkstra = new ContractionHierarchyBidirectionalDijkstra<>(new ContractionHierarchyPrecomputation<>(this).computeContractionHierarchy());
			log.info("Hierarchies created.");
		}
		return hierarchyBidirectionalDijkstra.getPath(start, end);
	}

	public GraphPath<MorpNode, MorpEdge> getRandomPathAssured(MorpNode start, MorpNode end) {
		return getRandomPathAssured(start, end, true);
	}

	/**
	 * With stop, at most 1002 walks are tried before null is returned, because the counter starts
	 * at -1 and must pass 1000. Without stop it loops until a walk reaches end.
	 */
	public GraphPath<MorpNode, MorpEdge> getRandomPathAssured(MorpNode start, MorpNode end, boolean stop) {
		GraphPath<MorpNode, MorpEdge> gp = null;
		int zerocounter = -1;
		while (gp == null) {
			gp = getRandomPath(start, end);
			++zerocounter;
			if (stop) {
				if (zerocounter > 1000) {
					return null;
				}
			}
		}
		return gp;
	}

	private GraphPath<MorpNode, MorpEdge> getRandomPath(MorpNode start, MorpNode end) {
		// Unweighted, so each outgoing edge is equally likely. The walk ends at end, at a node with
		// no outgoing edges or after 2 * |E| * |V| steps (where edges go both ways, a walk visits
		// every node it can reach in fewer on average), so a walk that cannot reach end ends too.
		RandomWalkIterator<MorpNode, MorpEdge> rwi = new RandomWalkIterator<MorpNode, MorpEdge>(this, start, false,
				2L * edgeSet().size() * vertexSet().size());
		assert end != null;
		assert start != null;
		ArrayList<MorpNode> pathNodes = new ArrayList<>();
		pathNodes.add(start);
		while (rwi.hasNext()) {
			MorpNode node = rwi.next();
			pathNodes.add(node);
			if (node.equals(end)) {
				break;
			}
		}
		GraphWalk<MorpNode, MorpEdge> walk = new GraphWalk<>(this, pathNodes, 1);
		// A walk that stopped at a dead end, or reached its step limit without meeting end, is
		// discarded.
		if (!walk.getEndVertex().equals(end)) {
			return null;
		}
		return deleteLoops(walk);
	}

	public GraphWalk<MorpNode, MorpEdge> deleteLoops(GraphWalk<MorpNode, MorpEdge> walk) {
		List<MorpNode> subList = Collections.synchronizedList(new ArrayList<>(walk.getVertexList()));
		List<MorpNode> end = Collections.synchronizedList(new ArrayList<>());
		// after each node, skip ahead past its last occurrence
		for (int i = 0; i < subList.size(); i = subList.lastIndexOf(subList.get(i)), i++) {
			end.add(subList.get(i));
		}
		return new GraphWalk<MorpNode, MorpEdge>(this, end, 1);
	}

	public long dfs(MorpNode start, MorpNode end, ExhaustiveSearch es, long goal) {
		return printAllPaths(start, end, es, goal);
	}

	/**
	 * Enumerates every simple path from s to d depth-first, passing them to es in batches of
	 * intermed, and returns their number.
	 */
	public long printAllPaths(MorpNode s, MorpNode d, ExhaustiveSearch es, long goal) {
		// visited and pathList together hold the current simple path. count and the stopwatch are
		// reset here because printAllPathsUtil increments and reads them.
		Set<MorpNode> visited = new HashSet<>(vertexSet().size());
		ArrayList<MorpNode> pathList = new ArrayList<>();

		pathList.add(s);
		count = 0;
		searchStopwatch = Stopwatch.createStarted();
		printAllPathsUtil(s, d, visited, pathList, es, goal);

		log.info("Verarbeiten");

		try {
			// Processes what is left after the recursion, which is fewer than intermed paths.
			// Running the parallel stream inside forkJoinPool.submit makes it use that pool's
			// workers, and get() blocks until all of them finish.
			forkJoinPool.submit(() -> {
				paths.parallelStream().forEach(morpNodes -> {
					ArrayList<MorpNode> aPath = new ArrayList<>(morpNodes);
					es.createAndPutToArchive(new GraphWalk<MorpNode, MorpEdge>(this, aPath, 1));
				});
			}).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		paths.clear();

		return count;
	}

	/**
	 * Two processors are left free, with a floor of 1: 8 processors give 6, and 2 processors give
	 * 1.
	 */
	int parallelism = (Runtime.getRuntime().availableProcessors() - 2) < 1 ? 1 : Runtime.getRuntime().availableProcessors() - 2;
	ForkJoinPool forkJoinPool = new ForkJoinPool(parallelism);

	AtomicInteger countpar = new AtomicInteger(0);

	private long count = 0;

	/**
	 * Batch size for path processing. It is public and static, so a change affects every
	 * MorpGraph, and paths is presized from its value when the instance is created.
	 */
	public static long intermed = 50_000;
	private ArrayList<ArrayList<MorpNode>> paths = new ArrayList<>((int) intermed);

	/**
	 * Depth-first step: the caller has already put u on localPathList. u is added to isVisited
	 * here and removed again before returning, so sibling branches can use it.
	 */
	private void printAllPathsUtil(MorpNode u, MorpNode d,
								   Set<MorpNode> isVisited,
								   ArrayList<MorpNode> localPathList,
								   ExhaustiveSearch es,
								   long goal) {
		isVisited.add(u);
		// Reaching d records a copy of the current path and ends the branch, so no recorded path
		// continues past d.
		if (u.equals(d)) {
			paths.add(new ArrayList<MorpNode>(localPathList));
			// A full batch is turned into GraphWalks and archived in parallel before the search
			// goes on, so at most intermed path copies are held at once.
			if (paths.size() >= intermed) {
				log.info("Verarbeiten");
				Stopwatch roundStopwatch = Stopwatch.createStarted();

				try {
					forkJoinPool.submit(() -> {
						paths.parallelStream().forEach(path -> {
							ArrayList<MorpNode> aPath = new ArrayList<>(path);
							es.createAndPutToArchive(new GraphWalk<MorpNode, MorpEdge>(this, aPath, 1));

							long processed = countpar.incrementAndGet();

							// countpar is reset after each batch, so processed never exceeds
							// intermed, and this line logs only when intermed is at least
							// 2,500,000.
							if (processed % 2_500_000 == 0) {
								// The rate is paths per microsecond scaled to per second:
								// 2,500,000 paths in 50,000,000 microseconds gives 50,000 paths/s.
								float pathsPerSecondRound = (float) processed / (float) roundStopwatch.elapsed(TimeUnit.MICROSECONDS) * (float) 1_000_000;
								float etaRound = ((float) (intermed - processed) / pathsPerSecondRound);
								log.info(pathsPerSecondRound + " Paths/s \t" + processed + "/" + intermed + " (" + ((float) processed / (float) intermed) * 100f + "%)" + "\t" + es.ID + "\tETA: " + etaRound + " s\t" + etaRound / 60 + " min");
							}

						});
					}).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				countpar.set(0);

					log.info("ND-Search");
					// Each batch's solutions move from es.getPathSolutions into es.getNdsla and
					// are cleared, before paths is emptied for the next batch.
					es.getPathSolutions().forEach(pathSolution -> es.getNdsla().add(pathSolution));
					es.getPathSolutions().clear();
					paths.clear();
					System.gc();

				log.info("Next round");
			}
			long current = ++count;

			if (current % 5_000_000 == 0) {
				// goal is used only for this estimate. At 10,000,000 of 20,000,000 paths after 200
				// s, the rate is 50,000 paths/s and the ETA is 200 s.
				float pathsPerSecond = (float) current / (float) searchStopwatch.elapsed(TimeUnit.MICROSECONDS) * (float) 1_000_000;
				float eta = ((float) (goal - current) / pathsPerSecond);
				log.info("OV: " + pathsPerSecond + " Paths/s \t" + current + "/" + goal + " (" + ((float) current / (float) goal) * 100f + "%)" + "\t" + es.ID + "\tETA: " + eta + " s\t" + eta / 60 + " min");
			}
			isVisited.remove(u);
			return;
		}

		Set<MorpEdge> oppositeEdges = outgoingEdgesOf(u);
		// Neighbours already on the current path are dropped here, so every recorded path is
		// simple; the isVisited check below tests the same membership.
		List<MorpNode> opposites = oppositeEdges.stream().map(me -> Graphs.getOppositeVertex(this, me, u)).filter(morpNode -> !localPathList.contains(morpNode)).collect(Collectors.toList());
		for (MorpNode opposite : opposites) {
			if (!isVisited.contains(opposite)) {
				localPathList.add(opposite);
				printAllPathsUtil(opposite, d, isVisited, localPathList, es, goal);
				localPathList.remove(opposite);
			}
		}
		isVisited.remove(u);
	}

	public InputStream getStreamFromResources(String fileName) {
		ClassLoader classLoader = getClass().getClassLoader();
		return classLoader.getResourceAsStream(fileName);
	}

	public File getFileFromResources(String fileName) {
		ClassLoader classLoader = getClass().getClassLoader();
		URL resource = classLoader.getResource(fileName);
		if (resource == null) {
			throw new IllegalArgumentException("file is not found!");
		} else {
			return new File(resource.getFile());
		}
	}

	public void addAccidentData() {
		// An existing tree is reused as it was built, so its points are geographic only if the
		// first getrTree call passed true.
		if (rTree == null) {
			getrTree(true);
		}
		InputStream sampleFile = getStreamFromResources("unfaelle.csv");
		Map<String, String> mapping = new HashMap<>();
		// Each Accident field maps to a CSV header of the same name, and columns are separated by
		// ';'.
		for (String field : Accident.getFields()) {
			mapping.put(field, field);
		}
		HeaderColumnNameTranslateMappingStrategy<Accident> strategy = new HeaderColumnNameTranslateMappingStrategy<>();
		strategy.setType(Accident.class);
		strategy.setColumnMapping(mapping);

		InputStreamReader reader = new InputStreamReader(sampleFile);
		CsvToBean<Accident> ctb = new CsvToBeanBuilder(reader)
				.withSeparator(';')
				.withMappingStrategy(strategy)
				.withSkipLines(0)
				.build();
		List<Accident> accidents;
		try (reader) {
			accidents = ctb.parse();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		accidents.parallelStream().forEach(accident -> {
			// Coordinates use a decimal comma, so "13,5" is rewritten to "13.5" before parsing.
			// The transformed x goes to lat and y goes to lon.
			Coordinate gps = CoordinateTransform.unfallTransform(Double.parseDouble(accident.getLINREFX().replaceAll(",", ".")),
					Double.parseDouble(accident.getLINREFY().replaceAll(",", ".")));
			accident.setLat(gps.x);
			accident.setLon(gps.y);

		});
		HashMap<String, Double> area = new HashMap<>();

		area.put("minLat", 52.2883);
		area.put("maxLat", 52.7313);
		area.put("minLon", 13.0215);
		area.put("maxLon", 13.7494);

		accidents = accidents.parallelStream().filter(acc -> acc.getLat() <= area.get("maxLat") && acc.getLat() >= area.get("minLat")
				&& acc.getLon() <= area.get("maxLon") && acc.getLon() >= area.get("minLon")).collect(Collectors.toList());

		accidents.stream().forEach(accident -> {
			Point accPoint = Geometries.pointGeographic(accident.getLon(), accident.getLat());
			// Only the single nearest node within 0.001 of the accident is considered, and an
			// accident with no node that close is attached nowhere. That node gains 1 in ACCIDENTS
			// and the accident in its set.
			Iterable<Entry<MorpNode, Point>> nearest = rTree.nearest(accPoint, 0.001, 1);
			Iterator<Entry<MorpNode, Point>> iterator = nearest.iterator();

			while (iterator.hasNext()) {
				Entry<MorpNode, Point> entry = iterator.next();
				accPoint.distance(entry.geometry());
				entry.value().addToProperty(MorpNode.MorpNodeProperty.ACCIDENTS, 1);
				entry.value().addAcc(accident);
			}
		});
	}

	public HashMap<String, MorpNode> getStartAndEndNodeOsm() {
		log.info("Start der Start-und-End-Knoten-Suche.");
		MorpNode start = null;
		MorpNode end = null;
		// Scans every vertex for these two ids. If an id matches several nodes, the last one in
		// iteration order wins, and a missing id leaves null in the result. The start and end
		// fields are not changed.
		String endid = "1912156863";
		String startid = "28205968";
		MorpNode o;
		for (Iterator<MorpNode> iterator = this.vertexSet().iterator(); iterator.hasNext(); ) {
			o = iterator.next();
			if (o.getId().equals(startid)) {
				start = o;
			}
			if (o.getId().equals(endid)) {
				end = o;
			}
		}
		HashMap<String, MorpNode> res = new HashMap<>();
		res.put("start", start);
		res.put("end", end);
		return res;
	}

	@Override
	public String toString() {
		return "guess what, its a graph";
	}
}
