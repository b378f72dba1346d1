/*
 * Runs interpreter operators in two groups. The constructor fills supportedOperations with
 * arithmetic operations for kind 1 and with bitwise ones for any other kind. invoke takes the
 * bitwise branch for kind 0 and the arithmetic branch otherwise. Each case maps the operator name
 * str to an operation, checks the argument count, evaluates the argument expressions through the
 * context and wraps the result as a NumberValue or StringValue. Ordinals with no case go to
 * unsupported(str).
 */
package app.measurement;

import java.util.List;

import interpreter.ExecutionContext;
import runtime.OperationUtils;

public final class OperatorFunction extends FunctionGroup {
    /**
     * Selects the operator group. It is set once in the constructor and read by invoke on every
     * call.
     */
    public final int kind;

    /**
     * Kind 1 registers ten arithmetic and increment/decrement operations. Any other value
     * registers the seven bitwise ones and returns early, before the arithmetic list.
     */
    public OperatorFunction(int kind) {
        super();
        this.kind = kind;
        if (kind != 1) {
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_AND);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_LEFT_SHIFT);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_NOT);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_OR);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_RIGHT_SHIFT);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_UNSIGNED_RIGHT_SHIFT);
            this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.BITWISE_XOR);
            return;
        }
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.ADD);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.DIVIDE);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.MODULUS);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.MULTIPLY);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.NEGATE);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.POST_DECREMENT);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.POST_INCREMENT);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.PRE_DECREMENT);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.PRE_INCREMENT);
        this.supportedOperations.add(com.google.android.gms.internal.measurement.b_2.SUBTRACT);
    }

    @Override // measurement.FunctionGroup
    public final QueueKey invoke(String str, ExecutionContext context, List list) {
        QueueKey queueKey;
        switch (this.kind) {
            case 0:
                com.google.android.gms.internal.measurement.b_2 operation = com.google.android.gms.internal.measurement.b_2.ADD;
                // Dispatch is on the ordinal of the operation looked up for str. The case numbers
                // therefore depend on the declaration order of that enum, with 4 to 10 matched
                // here to the bitwise names in the argument checks.
                switch (OperationUtils.operationFor(str).ordinal()) {
                    case 4:
                        OperationUtils.checkArgumentCount("BITWISE_AND", 2, list);
                        // Both operands are evaluated left to right and converted with toInt32.
                        // They are combined as 32-bit ints, and the int result is boxed as a
                        // Double.
                        return new NumberValue(Double.valueOf(OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble()) & OperationUtils.toInt32(context.evaluate((QueueKey) list.get(1)).getDouble())));
                    case 5:
                        OperationUtils.checkArgumentCount("BITWISE_LEFT_SHIFT", 2, list);
                        // The shift count is the toUint32 value masked with 0x1f, so only its low
                        // five bits matter. For example, a count that converts to 33 masks to 1,
                        // and 1 << 33 yields 2.
                        return new NumberValue(Double.valueOf(OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble()) << ((int) (OperationUtils.toUint32(context.evaluate((QueueKey) list.get(1)).getDouble()) & 0x1fL))));
                    case 6:
                        OperationUtils.checkArgumentCount("BITWISE_NOT", 1, list);
                        return new NumberValue(Double.valueOf(~OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble())));
                    case 7:
                        OperationUtils.checkArgumentCount("BITWISE_OR", 2, list);
                        return new NumberValue(Double.valueOf(OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble()) | OperationUtils.toInt32(context.evaluate((QueueKey) list.get(1)).getDouble())));
                    case 8:
                        OperationUtils.checkArgumentCount("BITWISE_RIGHT_SHIFT", 2, list);
                        return new NumberValue(Double.valueOf(OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble()) >> ((int) (OperationUtils.toUint32(context.evaluate((QueueKey) list.get(1)).getDouble()) & 0x1fL))));
                    case 9:
                        OperationUtils.checkArgumentCount("BITWISE_UNSIGNED_RIGHT_SHIFT", 2, list);
                        // Unlike the signed shift, the left operand comes from toUint32 rather
                        // than toInt32, so >>> runs on that unsigned long value with the same
                        // five-bit count mask.
                        return new NumberValue(Double.valueOf(OperationUtils.toUint32(context.evaluate((QueueKey) list.get(0)).getDouble()) >>> ((int) (OperationUtils.toUint32(context.evaluate((QueueKey) list.get(1)).getDouble()) & 0x1fL))));
                    case 10:
                        OperationUtils.checkArgumentCount("BITWISE_XOR", 2, list);
                        return new NumberValue(Double.valueOf(OperationUtils.toInt32(context.evaluate((QueueKey) list.get(0)).getDouble()) ^ OperationUtils.toInt32(context.evaluate((QueueKey) list.get(1)).getDouble())));
                    default:
                        unsupported(str);
                        throw null;
                }
            default:
                com.google.android.gms.internal.measurement.b_2 arithmeticOperation = com.google.android.gms.internal.measurement.b_2.ADD;
                int ordinal = OperationUtils.operationFor(str).ordinal();
                // Ordinal 0 is ADD. If either operand is an ObjectValue or StringValue, both are
                // turned into text and concatenated. For example, "a" and 1 give "a" followed by
                // 1's string text, and a null getString becomes "null" through String.valueOf.
                if (ordinal == 0) {
                    OperationUtils.checkArgumentCount("ADD", 2, list);
                    QueueKey left = context.evaluate((QueueKey) list.get(0));
                    QueueKey right = context.evaluate((QueueKey) list.get(1));
                    if ((left instanceof ObjectValue) || (left instanceof StringValue) || (right instanceof ObjectValue) || (right instanceof StringValue)) {
                        String leftText = String.valueOf(left.getString());
                        String rightText = String.valueOf(right.getString());
                        StringBuilder sb = new StringBuilder(leftText.length() + rightText.length());
                        sb.append(leftText);
                        sb.append(rightText);
                        return new StringValue(sb.toString());
                    }
                    // Numeric ADD uses getDouble on both already-evaluated operands, so any NaN
                    // operand makes the sum NaN.
                    return new NumberValue(Double.valueOf(right.getDouble() + left.getDouble()));
                }
                // Ordinal 21 is handled last as DIVIDE and 59 as SUBTRACT. Ordinals 52 and 53,
                // then 55 and 56, share the plain-evaluation branches below, and 44 to 46 are
                // MODULUS, MULTIPLY and NEGATE.
                if (ordinal != 21) {
                    if (ordinal != 59) {
                        if (ordinal != 52 && ordinal != 53) {
                            if (ordinal != 55 && ordinal != 56) {
                                switch (ordinal) {
                                    case 44:
                                        OperationUtils.checkArgumentCount("MODULUS", 2, list);
                                        // Java's double remainder takes the sign of the dividend:
                                        // -7 % 3 gives -1, and any x % 0 gives NaN.
                                        return new NumberValue(Double.valueOf(context.evaluate((QueueKey) list.get(0)).getDouble() % context.evaluate((QueueKey) list.get(1)).getDouble()));
                                    case 45:
                                        OperationUtils.checkArgumentCount("MULTIPLY", 2, list);
                                        return new NumberValue(Double.valueOf(context.evaluate((QueueKey) list.get(0)).getDouble() * context.evaluate((QueueKey) list.get(1)).getDouble()));
                                    case 46:
                                        OperationUtils.checkArgumentCount("NEGATE", 1, list);
                                        // Negating 0 yields -0.0, not 0.0.
                                        return new NumberValue(Double.valueOf(-context.evaluate((QueueKey) list.get(0)).getDouble()));
                                    default:
                                        unsupported(str);
                                        throw null;
                                }
                            }
                            // The argument check uses the raw name str here. The single argument's
                            // evaluated value is returned unchanged.
                            OperationUtils.checkArgumentCount(str, 1, list);
                            return context.evaluate((QueueKey) list.get(0));
                        }
                        // Both arguments are evaluated in order, but only the first one's value is
                        // returned and the second result is dropped.
                        OperationUtils.checkArgumentCount(str, 2, list);
                        queueKey = context.evaluate((QueueKey) list.get(0));
                        context.evaluate((QueueKey) list.get(1));
                        return queueKey;
                    }
                    OperationUtils.checkArgumentCount("SUBTRACT", 2, list);
                    queueKey = context.evaluate((QueueKey) list.get(0));
                    // SUBTRACT adds the negated right operand to the left one. The NaN test yields
                    // NaN on both paths, so 5 - 3 computes 5 + (-3) = 2 and NaN stays NaN.
                    Double negated = Double.valueOf(-context.evaluate((QueueKey) list.get(1)).getDouble());
                    return new NumberValue(Double.valueOf(queueKey.getDouble() + Double.valueOf(Double.isNaN(negated.doubleValue()) ? Double.NaN : negated.doubleValue()).doubleValue()));
                }
                OperationUtils.checkArgumentCount("DIVIDE", 2, list);
                // Double division never throws on a zero divisor: 1 / 0 gives Infinity and 0 / 0
                // gives NaN.
                return new NumberValue(Double.valueOf(context.evaluate((QueueKey) list.get(0)).getDouble() / context.evaluate((QueueKey) list.get(1)).getDouble()));
        }
    }
}
