/*
 * Adds to jMetal's SolutionListOutput a method that writes the decision variables of a solution
 * list through a file output context. Each solution takes one line, with its variables joined by
 * the context's separator. IO errors are rethrown as JMetalException.
 */
package de.jw.morp.run;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import org.uma.jmetal.solution.Solution;
import org.uma.jmetal.util.JMetalException;
import org.uma.jmetal.util.fileoutput.FileOutputContext;
import org.uma.jmetal.util.fileoutput.SolutionListOutput;

public class VariableSolutionListOutput extends SolutionListOutput {
    /**
     * Constructor.
     *
     * @param solutionList List of solution to be printed
     */
    public VariableSolutionListOutput(List<? extends Solution<?>> solutionList) {
        super(solutionList);
    }

    /**
     * Prints the variables of the given solutions, one solution per line.
     */
    public void printVariablesToFile(FileOutputContext context, List<? extends Solution<?>> solutionList) {
        // Writes the list passed in as an argument, not the one given to the constructor.
        BufferedWriter bufferedWriter = context.getFileWriter();

        try {
            if (solutionList.size() > 0) {
                for (int i = 0; i < solutionList.size(); i++) {
                    Solution sol = solutionList.get(i);
                    // Every variable but the last is followed by the separator, so there is no
                    // trailing one; three variables a, b and c with "," give "a,b,c".
                    for(int j = 0; j < sol.getNumberOfVariables()-1; j++){
                          bufferedWriter.write(sol.getVariable(j) + context.getSeparator());
                    }

                    bufferedWriter.write(sol.getVariable(sol.getNumberOfVariables()-1) + "");

                    bufferedWriter.newLine();

                }
            }
            // The writer is closed after all lines, also when the list is empty.
            bufferedWriter.close();
        } catch (IOException e) {
            throw new JMetalException("Error writing data ", e);
        }
    }

}
