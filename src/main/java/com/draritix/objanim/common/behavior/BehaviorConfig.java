/*
 * Holds one behavior's settings as public mutable fields and tests the string conditions in its
 * map against runtime values. checkCondition chooses the comparison by the runtime type of the
 * value: case-insensitive text, numeric operators, or boolean parsing.
 */
package com.draritix.objanim.common.behavior;

import java.util.HashMap;
import java.util.Map;

public class BehaviorConfig {

    public enum BehaviorType {
        VANILLA,
        CUSTOM,
        ADDON
    }

    public String behaviorId;
    public String animationName;
    public int priority = 5;
    public boolean enabled = true;
    public BehaviorType type = BehaviorType.VANILLA;

    /**
     * Each condition value is a string such as "DAY", "<0.5" or "true", keyed by the condition
     * name.
     */
    public Map<String, String> conditions = new HashMap<>();

    public boolean loopAnimation = true;
    public float animationSpeed = 1.0f;
    public boolean smoothTransition = true;
    public int fadeInTicks = 5;
    public int fadeOutTicks = 5;

    public Map<String, Object> vanillaParameters = new HashMap<>();

    public BehaviorConfig() {
    }

    /**
     * A missing key passes. A null value or an unsupported type also passes, because none of the
     * instanceof checks match. For booleans, any condition other than "true" (ignoring case) reads
     * as false.
     */
    public boolean checkCondition(String key, Object value) {
        if (!conditions.containsKey(key)) {
            return true;
        }

        String condition = conditions.get(key);

        if (value instanceof String) {
            return condition.equalsIgnoreCase((String) value);
        }

        if (value instanceof Number) {
            return evaluateNumericCondition(condition, ((Number) value).doubleValue());
        }

        if (value instanceof Boolean) {
            return Boolean.parseBoolean(condition) == (Boolean) value;
        }

        return true;
    }

    /**
     * Only the first character is taken as the operator, so "<0.5" against 0.25 is true, while
     * ">=0.5" leaves "=0.5" to parse, which throws and passes. A condition without an operator
     * passes, and "=" matches within 0.001.
     */
    private boolean evaluateNumericCondition(String condition, double value) {
        try {
            if (condition.startsWith(">")) {
                double threshold = Double.parseDouble(condition.substring(1).trim());
                return value > threshold;
            } else if (condition.startsWith("<")) {
                double threshold = Double.parseDouble(condition.substring(1).trim());
                return value < threshold;
            } else if (condition.startsWith("=")) {
                double threshold = Double.parseDouble(condition.substring(1).trim());
                return Math.abs(value - threshold) < 0.001;
            }
        } catch (Exception e) {
            // an unparsable condition does not block the behavior
        }

        return true;
    }

    @Override
    public String toString() {
        return "BehaviorConfig{" +
                "behaviorId='" + behaviorId + '\'' +
                ", animationName='" + animationName + '\'' +
                ", priority=" + priority +
                ", enabled=" + enabled +
                ", type=" + type +
                '}';
    }
}
