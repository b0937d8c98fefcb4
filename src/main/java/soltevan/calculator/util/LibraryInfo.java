/*
 * Describes one library entry: its definition text (one or more newline-separated lines),
 * description, category and subcategory. The entry's name, used as its key in LibraryDB, is
 * derived from the text. The parsed name and line list are transient caches that are rebuilt
 * lazily after deserialization. Sorting orders entries by name, then category, then subcategory.
 */
package soltevan.calculator.util;

import java.io.Serializable;
import java.util.ArrayList;

public class LibraryInfo implements Serializable, Comparable<LibraryInfo> {

    private static final long serialVersionUID = 1L;
    private String text;
    private String description;
    private String category;
    private String subcategory;
    private transient String functionName;
    private transient ArrayList<String> functionsArray;
    /**
     * Transient, so a deserialized entry always reads false here even if it was built with the
     * one-argument constructor.
     */
    private transient boolean compareNameOnly = false;

    /**
     * Sets only the text, leaving description, category and subcategory null, so this form is
     * meant for name-based lookups and equality checks.
     */
    public LibraryInfo(String text) {
        this.text = text.trim();
        compareNameOnly = true;
    }

    public LibraryInfo(String text, String description) {
        init(text, description, "All", "All");
    }

    public LibraryInfo(String text, String description, String category) {
        init(text, description, category, "All");
    }

    public LibraryInfo(String text, String description, String category, String subcategory) {
        init(text, description, category, subcategory);
    }

    /**
     * Category, subcategory and description must be non-null because they are trimmed; the
     * convenience constructors fill missing ones with "All".
     */
    private void init(String text, String description, String category, String subcategory) {
        this.category = category.trim();
        if (text != null) {
            this.text = text.trim();
        }
        this.subcategory = subcategory.trim();
        this.description = description.trim();
    }

    /**
     * The name ends at the first '(' if it comes before '=', otherwise at '='. For example,
     * "mod(x,y)=..." gives "mod", "g=9.80665" gives "g" and "Mathematics" gives itself. With no
     * '=', the '(' check never passes, so "abc(x)" is its whole name.
     */
    public String getName() {
        if (functionName == null) {
            int nameEnd = text.length();
            int delimiterIndex = text.indexOf('=');
            int indexOfBracket = text.indexOf('(');
            if (indexOfBracket != -1 && indexOfBracket < delimiterIndex) {
                delimiterIndex = indexOfBracket;
            }
            if (delimiterIndex != -1) {
                nameEnd = delimiterIndex;
            }

            functionName = text.substring(0, nameEnd);
        }

        return functionName;
    }

    public String getFunctions() {
        return text;
    }

    public ArrayList<String> getFunctionsAsArray() {
        if (functionsArray == null) {
            functionsArray = new ArrayList<>(1);

            String functions = text;
            int index;
            // Each remainder is trimmed before the next search, so blank lines between definitions
            // collapse and never produce empty elements; the list always holds at least one line.
            while ((index = functions.indexOf('\n')) != -1) {
                functionsArray.add(functions.substring(0, index).trim());
                functions = functions.substring(index + 1).trim();
            }
            functionsArray.add(functions.trim());
        }

        return functionsArray;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    @Override
    public int compareTo(LibraryInfo o) {
        int compare;

        compare = getName().compareTo(o.getName());
        if (compare != 0) {
            return compare;
        }

        compare = category.compareTo(o.category);
        if (compare != 0) {
            return compare;
        }

        compare = subcategory.compareTo(o.subcategory);
        if (compare != 0) {
            return compare;
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof LibraryInfo) {
            LibraryInfo other = (LibraryInfo) obj;
            // Name-only keys and entries with text compare by name alone, which matches how
            // LibraryDB keys its maps.
            if (compareNameOnly) {
                return getName().equals(other.getName());
            } else if (text == null) {
                return getName().equals(other.getName()) && category.equals(other.category) && subcategory.equals(other.subcategory);
            } else {
                return getName().equals(other.getName());
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Entries with text always get the category prefix, and the subcategory is added unless it is
     * "All"; for example, g under Physics and Constants gives "Physics.Constants.g", and a Finance
     * function under All gives "Finance.AmortizedLoanPayment".
     */
    public String toPathString() {
        String s = "";
        if (!category.equals("All") || text != null) {
            s += category + ".";
        }
        if (!subcategory.equals("All")) {
            s += subcategory + ".";
        }
        s += getName();
        return s;
    }

    /**
     * An entry counts as a variable when there is no '(' or the first '(' comes after '=';
     * "g=9.80665" and "x=sqrt(2)" count, "mod(x,y)=..." does not. With no '=', any '(' also
     * counts.
     */
    public boolean isVariable() {
        int indexOfBracket = text.indexOf('(');
        return indexOfBracket == -1 || indexOfBracket > text.indexOf('=');
    }
}
