/*
 * Keeps a goal row as a list of solver variables, each carrying nine strengths in its h array, and
 * picks a pivot from them. getPivotCandidate compares strengths from index 8 down to 0, so higher
 * indexes decide first. updateFromRow folds another row into the goal by scaling that row's
 * goal-variable strengths onto each of its variables, adding new ones and dropping any whose
 * strengths all fall to zero. addRow and removeRow keep mRows and mRowCount in step with each
 * variable's a flag. mCandidate is a shared scratch holder that is repointed before each use.
 */
package com.ua.selvirex.wearcamera;

import java.util.Arrays;
import java.util.Comparator;

public class PriorityGoalRow extends ArrayRow {

    /**
     * Holds the goal's variables in slots 0 to mRowCount-1; it starts at 128 entries and doubles
     * when full.
     */
    public SolverVariable[] mRows = new SolverVariable[128];
    public SolverVariable[] mTempRows = new SolverVariable[128];
    public int mRowCount = 0;
    /**
     * A single reused holder: each method points its variable at the entry it is working on, so it
     * keeps no lasting state.
     */
    public GoalCandidate mCandidate = new GoalCandidate(this);

    public PriorityGoalRow(final Cache cache) {
        super(cache);
    }

    /**
     * Returns the row variable with the most negative strength profile, or null when none
     * qualifies. Example: A with h[8]=0 and h[7]=-1 becomes the candidate first, then B with
     * h[8]=-2 replaces it because -2 < 0 at index 8.
     */
    @Override
    public SolverVariable getPivotCandidate(LinearSystem system, boolean[] avoidedVars) {
        int candidateRowId = -1;

        for (int i = 0; i < this.mRowCount; i++) {
            SolverVariable variable = this.mRows[i];
            // Variables flagged in avoidedVars, indexed by b, are never chosen.
            if (!avoidedVars[variable.b]) {
                this.mCandidate.variable = variable;
                boolean shouldSwap = false;
                if (candidateRowId == -1) {
                    // With no candidate yet, the highest-index nonzero strength decides: a
                    // negative value makes this row the candidate, while a positive value or all
                    // zeros skips it.
                    for (int j = 8; j >= 0; j--) {
                        float value = this.mCandidate.variable.h[j];
                        if (value > 0.0F) {
                            shouldSwap = false;
                            break;
                        }
                        else if (value < 0.0F) {
                            shouldSwap = true;
                            break;
                        }
                    }
                    if (shouldSwap) {
                        candidateRowId = i;
                    }
                }
                else {
                    SolverVariable candidateVariable = this.mRows[candidateRowId];
                    // Against an existing candidate, the first index from 8 down where the two
                    // differ decides, and this row replaces the candidate only if its value there
                    // is smaller.
                    for (int j = 8; j >= 0; j--) {
                        float candidateValue = candidateVariable.h[j];
                        float currentValue = this.mCandidate.variable.h[j];
                        if (currentValue != candidateValue) {
                            if (currentValue < candidateValue) {
                                shouldSwap = true;
                            }
                            break;
                        }
                    }
                    if (shouldSwap) {
                        candidateRowId = i;
                    }
                }
            }
        }
        if (candidateRowId == -1) {
            return null;
        }
        return this.mRows[candidateRowId];
    }

    /**
     * Resets the error variable's strengths to a single 1 at index d and adds it to the goal.
     */
    @Override
    public void b(SolverVariable error) {
        this.mCandidate.variable = error;
        Arrays.fill(error.h, 0.0F);
        error.h[error.d] = 1.0F;
        addRow(error);
    }

    /**
     * Substitutes row into the goal: for each of its variables with coefficient value, the row's
     * goal-variable strengths times value are applied. Example: goal h[3]=2 with value 0.5
     * contributes 1 to h[3]. At the end the goal variable itself is removed.
     */
    @Override
    public void updateFromRow(ArrayRow row, boolean simple) {
        SolverVariable goalVariable = row.variable;
        // A row without a goal variable has nothing to substitute, so the goal is left unchanged.
        if (goalVariable == null) {
            return;
        }
        ArrayRow.ArrayRowVariables del = row.variables;
        int size = del.k();

        for (int i = 0; i < size; i++) {
            SolverVariable candidateVariable = del.g(i);
            float value = del.a(i);

            GoalCandidate candidate = this.mCandidate;
            candidate.variable = candidateVariable;
            boolean inRow;
            // An entry already in the goal accumulates the scaled strengths, and each strength
            // under 0.0001 in magnitude is zeroed. If all nine end at zero the entry is removed,
            // and inRow is then reset so it is not added back.
            if (candidateVariable.a) {
                inRow = true;
                for (int j = 0; j < 9; j++) {
                    candidate.variable.h[j] += goalVariable.h[j] * value;
                    if (Math.abs(candidate.variable.h[j]) < 0.0001F) {
                        candidate.variable.h[j] = 0.0F;
                    } else {
                        inRow = false;
                    }
                }
                if (inRow) {
                    PriorityGoalRow.this.removeRow(candidate.variable);
                }
                inRow = false;
            } else {
                // A variable not yet in the goal has its strengths overwritten with the scaled
                // values and is then added.
                for (int j = 0; j < 9; j++) {
                    float v2 = goalVariable.h[j];
                    if (v2 != 0.0F) {
                        float v3 = v2 * value;
                        if (Math.abs(v3) < 0.0001F) {
                            v3 = 0.0F;
                        }
                        candidate.variable.h[j] = v3;
                    }
                    else {
                        candidate.variable.h[j] = 0.0F;
                    }
                }
                inRow = true;
            }
            if (inRow) {
                addRow(candidateVariable);
            }
            // The constant shifts by the row's constant times the same coefficient.
            this.constantValue += row.constantValue * value;
        }
        removeRow(goalVariable);
    }

    /**
     * Appends a variable and marks it with a = true. There is no duplicate check; updateFromRow
     * tests the a flag before adding.
     */
    public final void addRow(SolverVariable row) {
        // add row
        if (mRowCount + 1 > mRows.length) {
            mRows = Arrays.copyOf(mRows, mRows.length * 2);
            mTempRows = Arrays.copyOf(mRows, mRows.length * 2);
        }

        mRows[mRowCount] = row;
        mRowCount++;

        // sort rows
        if (mRowCount > 1 && mRows[mRowCount - 1].b > row.b) {
            for (int i = 0; i < mRowCount; i++) {
                mTempRows[i] = mRows[i];
            }

            Arrays.sort(mTempRows, 0, mRowCount, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    SolverVariable ov1 = (SolverVariable) o1;
                    SolverVariable ov2 = (SolverVariable) o2;
                    return ov1.b - ov2.b;
                }
            });

            for (int i = 0; i < mRowCount; i++) {
                mRows[i] = mTempRows[i];
            }
        }
        row.a = true;
        row.a(this);
    }

    /**
     * Finds the variable by identity, shifts later entries left to keep their order, and clears
     * its flag. An absent variable leaves everything unchanged.
     */
    public final void removeRow(SolverVariable solverVariable) {
        for (int i = 0; i < mRowCount; i++) {
            if (mRows[i] == solverVariable) {
                for (int j = i; j < mRowCount - 1; j++) {
                    mRows[j] = mRows[j + 1];
                }
                mRowCount--;
                solverVariable.a = false;
                break;
            }
        }
    }

    @Override
    public void clear() {
        // Only the count and the constant are reset; old references stay in mRows until they are
        // overwritten.
        this.mRowCount = 0;
        this.constantValue = 0.0F;
    }

    @Override
    public String toString() {
        // Prints the constant, followed by each variable's strengths through mCandidate.
        String result = " goal -> (" + this.constantValue + ") : ";
        for (int i = 0; i < this.mRowCount; i++) {
            SolverVariable variable = this.mRows[i];
            this.mCandidate.variable = variable;
            result = StringHelper.builder(result).append(this.mCandidate).append(" ").toString();
        }
        return result;
    }

    /**
     * Scratch view over one variable: compareTo orders by b, and toString prints the nine
     * strengths.
     */
    public class GoalCandidate implements Comparable {

        public SolverVariable variable;

        public GoalCandidate(PriorityGoalRow row) {
        }

        @Override
        public int compareTo(Object o) {
            SolverVariable other = (SolverVariable) o;
            return this.variable.b - other.b;
        }

        @Override
        public String toString() {
            SolverVariable variable = this.variable;
            String result = "[ ";
            // With no variable the brackets print empty, followed by null.
            if (variable != null) {
                for (int i = 0; i < 9; i++) {
                    result = StringHelper.builder(result).append(this.variable.h[i]).append(" ").toString();
                }
            }
            return result + "] " + this.variable;
        }
    }
}
