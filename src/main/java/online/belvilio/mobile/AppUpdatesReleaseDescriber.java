/*
 * Builds a record-style string from an array of values and a semicolon-separated list of names,
 * for Release.toString.
 */
package online.belvilio.mobile;

public final class AppUpdatesReleaseDescriber {
    public static String describe(final Object[] fieldValues,
                                  final Class<?> recordClass,
                                  final String fieldNames) {
        // An empty names string yields no fields, giving Name[], because split on it would return
        // one empty name.
        final String[] fieldNameStrings = (fieldNames.length() == 0) ? new String[]{} : fieldNames.split(";");
        final StringBuilder sb = new StringBuilder();
        sb.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < fieldNameStrings.length; ++i) {
            // Values are matched to names by index, so the array must be at least as long as the
            // name list.
            sb.append(fieldNameStrings[i]).append("=").append(fieldValues[i]);
            if (i != fieldNameStrings.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
