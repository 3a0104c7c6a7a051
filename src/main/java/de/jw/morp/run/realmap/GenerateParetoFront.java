/*
 * Builds one reference Pareto front for the real-map instance by merging stored results of several
 * algorithms and runs. For each algorithm and run it reads a pair of files, PS (node lists) and PF
 * (objective values), line by line. It rebuilds each route as a PathSolution on the loaded graph
 * and puts it in a non-dominated archive. The archive's survivors are written to a .pf and a .ps
 * file.
 */
package de.jw.morp.run.realmap;

import com.google.gson.Gson;

import de.jw.morp.problem.MorpEdge;
import de.jw.morp.problem.MorpGraph;
import de.jw.morp.problem.MorpNode;
import de.jw.morp.problem.MorpProblem;
import de.jw.morp.problem.PathSolution;
import de.jw.morp.run.VariableSolutionListOutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jgrapht.graph.GraphWalk;
import org.uma.jmetal.solution.AbstractSolution;
import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.solution.doublesolution.DoubleSolution;
import org.uma.jmetal.util.JMetalException;
import org.uma.jmetal.util.archive.impl.NonDominatedSolutionListArchive;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;
import org.uma.jmetal.util.fileoutput.impl.DefaultFileOutputContext;
import org.uma.jmetal.util.front.Front;
import org.uma.jmetal.util.solutionattribute.impl.GenericSolutionAttribute;

public class GenerateParetoFront {
  
  public static void main(String[] args) {
    // This list sets both the objective count and the column order expected in each PF line.
    List<MorpProblem.Objective> objectives = List.of(MorpProblem.Objective.ASCENT,MorpProblem.Objective.LENGTH,MorpProblem.Objective.TIME,MorpProblem.Objective.SMOOTHNESS,MorpProblem.Objective.ACCIDENTS);

    MorpProblem problem = new MorpProblem(objectives,"berlin_simple3_ele.graphml");
    MorpGraph graph = problem.getGraph();
    
    String experimentName = "ex26";
    int pointNumber = 2;
    // null reads runs 0 to 30, so the loop below runs 31 times. A number such as 5 reads only run
    // 5, because the loop then goes from 5 up to but not including 6.
    Integer run = null;

    String instance = "ASLETISMAC_REALMAP";
    File outputdir = new File("results/referenceFrontsNew2/"+instance+"/");
    outputdir.mkdirs();
    NonDominatedSolutionListArchive<PathSolution> archive = new NonDominatedSolutionListArchive<>();
    String problemName = instance;
    
    String[] algsName = {"NSGAII", "NSGAIII","DNSGAII","ISDEPlus"};
    
    
    for (String algName : algsName) {
      String baseDir = "experiments/"+experimentName+"/data/"+algName+"/";

      int i = run == null?0:run;
      for (;i < (run == null? 31: run+1);i++) {
        
        File varFile = new File(baseDir+problemName+"/PS_"+i+".csv");
        File funFile = new File(baseDir+problemName+"/PF_"+i+".csv");
        
        // If either file of a pair is missing, that run is skipped without any message.
        if(varFile.exists()&&funFile.exists()) {
          List<String> funLines;
          try {
            funLines = Files.readAllLines(funFile.toPath());
            List<String> varLines = Files.readAllLines(varFile.toPath());
            
           
            
            int amountofLines = funLines.size();
            // PF and PS lines are paired by index, so the PS file needs at least as many lines as
            // the PF file. Otherwise varLines.get throws.
            for (int j = 0; j < amountofLines; j++) {
              String funline = funLines.get(j);
              String varline = varLines.get(j);
              List<MorpNode> nodeList = new ArrayList<>();
              List<String> nodeIds = new ArrayList<>();
              // "||" is escaped because split takes a regex and a bare | would be alternation.
              // Each piece is a JSON node, and only its id is used.
              String [] morpStrings = varline.split("\\|\\|");
              for (String nodeString : morpStrings) {
                nodeIds.add(new Gson().fromJson(nodeString,MorpNode.class).getId());
              }
              
              for (String id : nodeIds) {
                nodeList.add(graph.getOsmMap().get(id));
              }
              
              // The node list is looked up by id in the loaded graph, and the walk weight is fixed
              // at 1 instead of being computed from edges.
              PathSolution ps = new PathSolution(new GraphWalk<MorpNode,MorpEdge>(graph, nodeList, 1), objectives.size());
              
              String [] objs = funline.split(",");
              // Objective values are copied from the first objectives.size() columns and are not
              // recomputed from the path.
              for (int k = 0; k <objectives.size(); k++) {
                ps.setObjective(k, Double.parseDouble(objs[k]));
              }
              // The archive drops any solution that an archived one dominates, and evicts archived
              // solutions that the new one dominates.
              archive.add(ps);
            }
            
            
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
            
        }
      }
    }
    
    String frontFileName = Paths.get(outputdir.getAbsolutePath(), instance + ".pf").toString();
    String setFileName = Paths.get(outputdir.getAbsolutePath(), instance + ".ps").toString();

    // The output uses "," for objectives and "||" for variables, the same separators parsed when
    // reading above.
    SolutionListOutput solutionListOutput = new VariableSolutionListOutput(archive.getSolutionList());
    solutionListOutput.setFunFileOutputContext(new DefaultFileOutputContext(frontFileName, ","))
        .setVarFileOutputContext(new DefaultFileOutputContext(setFileName, "||"))
        .print();

  }

  /**
   * class for making algorithm results files (FUN + VAR) generation easier through
   * using jMetal
   */
  private static class DummyDoubleSolution extends AbstractSolution<Double>
      implements
        DoubleSolution {

    /**
     * Only the counts of variables and objectives are set here. createSolutionListFrontFiles fills
     * in the values.
     */
    public DummyDoubleSolution(int numberOfVariables, int numberOfObjectives) {
      super(numberOfVariables, numberOfObjectives);
    }

    @Override
    public Solution<Double> copy() {
      return null;
    }

    public Double getLowerBound(int index) {
      return null;
    }

    public Double getUpperBound(int index) {
      return null;
    }
  }

  /**
   * Creates list of solutions (made of dummy solutions) from reference front files.
   *
   * @param algorithmName - Name of algorithm of which the mock solution list is created
   * @param frontWithVariableValues - set of variable values (e.g. route design)
   * @param frontWithObjectiveValues - respective set of objective values for each variable value
   *        set
   */
  private static List<DummyDoubleSolution> createSolutionListFrontFiles(String algorithmName,
                                                                        Front frontWithVariableValues,
                                                                        Front frontWithObjectiveValues) {
    // The two fronts must have the same number of points, so that point i of each describes the
    // same solution. A mismatch, or an empty front, throws JMetalException.
    if (frontWithVariableValues.getNumberOfPoints() != frontWithObjectiveValues
        .getNumberOfPoints()) {
      throw new JMetalException(
          "The number of solutions in the variable and objective fronts are not equal");
    }

    if (frontWithObjectiveValues.getNumberOfPoints() == 0) {
      throw new JMetalException("The front of solutions is empty");
    }

    GenericSolutionAttribute<DummyDoubleSolution, String> solutionAttribute =
        new GenericSolutionAttribute<>();

    // Sizes come from the fronts' point dimensions, which every point is assumed to have.
    int numberOfVariables = frontWithVariableValues.getPointDimensions();
    int numberOfObjectives = frontWithObjectiveValues.getPointDimensions();

    List<DummyDoubleSolution> solutionList = new ArrayList<>();
    for (int i = 0; i < frontWithVariableValues.getNumberOfPoints(); i++) {
      DummyDoubleSolution solution = new DummyDoubleSolution(numberOfVariables, numberOfObjectives);

      // Example: given three points with 2 variables and 2 objectives, the loop makes three dummy
      // solutions, each copying both values of the matching point.
      for (int vars = 0; vars < numberOfVariables; vars++) {
        solution.setVariable(vars, frontWithVariableValues.getPoint(i).getValues()[vars]);
      }
      for (int objs = 0; objs < numberOfObjectives; objs++) {
        solution.setObjective(objs, frontWithObjectiveValues.getPoint(i).getValues()[objs]);
      }

      // Each solution is tagged with the algorithm name through a generic attribute.
      solutionAttribute.setAttribute(solution, algorithmName);
      solutionList.add(solution);
    }

    return solutionList;
  }

}
