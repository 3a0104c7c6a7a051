package de.jw.morp.problem;

import java.util.List;

import org.uma.jmetal.solution.AbstractSolution;

/**
 * jMetal solution whose variable list can change its length, as a path does when it is mutated or
 * crossed. Equality and hash code are those of the variable list.
 */
public abstract class DynamicAbstractSolution<T> extends AbstractSolution<T> {

    protected DynamicAbstractSolution(int numberOfVariables, int numberOfObjectives) {
        super(numberOfVariables, numberOfObjectives);
    }

    /**
     * Cuts the variable list to the given size or pads it with null.
     */
    public void setNewVariableSize(int size) {
        List<T> variables = getVariables();
        while (variables.size() > size) {
            variables.remove(variables.size() - 1);
        }
        while (variables.size() < size) {
            variables.add(null);
        }
    }
}
