/*
 * Pairs the operation now being built (a value and an int operator, -1 after reset) with a stack
 * of earlier operations and a pending flag. The copy constructor copies the current operation but
 * clones the stack only shallowly, so stacked entries are shared with the source. reset empties
 * the stack and restores the start values.
 */
package com.elremex.android.calculator;

import java.util.Stack;

public class CalculatorStatus
{
    public boolean pending;
    public Stack operationStack;

    public CalculatorStatus()
    {
        // The operation must exist before reset runs, since reset writes into it.
        operation = new StackedOperation();
        operationStack = new Stack();

        reset();
    }

    public CalculatorStatus(CalculatorStatus other)
    {
        operation = new StackedOperation(other.operation);
        pending = other.pending;
        operationStack = (Stack) other.operationStack.clone();
    }

    public final void reset()
    {
        operationStack.clear();

        operation.value = 0.0D;
        operation.operator = -1;

        pending = false;
    }

    public static class StackedOperation
    {
        public double value;
        public int operator;

        public StackedOperation()
        {
            value = 0.0D;
            operator = -1;
        }

        public StackedOperation(StackedOperation other)
        {
            value = other.value;
            operator = other.operator;
        }
    }

    public CalculatorStatus.StackedOperation operation;
}
