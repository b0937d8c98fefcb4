/*
 * Keeps the calculator's function library as one lazily created, serialized singleton holding
 * three name-keyed maps (categories, subcategories, functions) plus a grid of function shortcuts.
 * getInstance loads the library from the app-data file, or builds a default library when the file
 * is absent, and upgrades older stored versions by re-adding the defaults. If loading fails, the
 * user must choose between a fresh library and exiting the program. Mutators such as add and
 * remove change only memory, so callers must call save to persist them; setFunctionShortcut saves
 * by itself.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import soltevan.calculator.gui.MainPanel;

/**
 * Its private constructor runs only when no file exists or the user discards an unreadable one;
 * deserialization skips it, so a loaded instance keeps the stored version and maps.
 */
public class LibraryDB implements Serializable { // Singleton

    /**
     * Java serialization checks this value when reading the file, so changing it makes existing
     * library files fail to load and sends users to the delete-or-exit prompt.
     */
    private static final long serialVersionUID = 2L;
    /**
     * These values select the map used by add, remove, contains, get and getList; any other value
     * falls through to the functions map.
     */
    public static final int LIST_CATEGORY = 0;
    public static final int LIST_SUBCATEGORY = 1;
    public static final int LIST_FUNCTIONS = 2;

    /**
     * A stored library below this version is upgraded on load; for example, a file saved at
     * version 2 gets the defaults re-added and is then saved as version 4.
     */
    private static final int CURRENT_VERSION = 4;

    private static LibraryDB instance;

    private final Map<String, LibraryInfo> categories = new HashMap<>();
    private final Map<String, LibraryInfo> subcategories = new HashMap<>();
    private final Map<String, LibraryInfo> functions = new HashMap<>();
    private int version;
    /**
     * Rows of function names per shortcut cell, indexed [row][column]; an empty string marks a
     * padded, unassigned cell.
     */
    private List<List<String>> functionShortcuts = new ArrayList<>();

    public static LibraryDB getInstance() {
        if (instance == null) {
            if (!getFile().exists()) {
                instance = new LibraryDB();
            } else {
                // Any exception from reading, casting or upgrading lands in the catch below, which
                // offers to replace the library.
                try {
                    instance = (LibraryDB) Util.loadObject(getFile());
                    checkAndApplyUpgrade();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (ButtonType.OK == Util.showAlertAndWait(Alert.AlertType.WARNING, "Your existing functions library is incompatible with the new version. It will be deleted and all your functions will be lost. You may want to backup your library now before clicking OK. The library file is here:\n\n" + getFile() + "\n\nClick OK to delete the old library or click Cancel to exit the program.", ButtonType.OK, ButtonType.CANCEL)) {
                        // Replacing and saving at once overwrites the unreadable file, so the
                        // prompt does not appear again on the next start.
                        instance = new LibraryDB();
                        save();
                    } else {
                        MainPanel.getInstance().exit();
                    }
                }
                System.out.println("Function Library DB version = " + instance.version);
            }
        }

        return instance;
    }

    /**
     * Re-adding the defaults replaces any stored entry with the same name, since add keys by name,
     * while entries with other names stay. This puts the updated constant values in place but also
     * overwrites a user's edits to a default-named function.
     */
    private static void checkAndApplyUpgrade() {
        if (instance.version < CURRENT_VERSION) {
            System.out.println("Upgrading LibraryDB from v" + instance.version + " to v" + CURRENT_VERSION);
            if (instance.version < 4) {
                instance.addNewFunctions();
                Util.showMessageDialogLater(Alert.AlertType.INFORMATION, "The values of several physics constants in your functions library are updated.");
            }
            // The new version is recorded and saved only after the upgrade steps, so the next load
            // skips them.
            instance.version = CURRENT_VERSION;
            save();
        }
    }

    private static File getFile() {
        String dir = Util.getAppDataDir();
        // The directory string is joined without a separator, so getAppDataDir must return a path
        // that already ends with one.
        String fileName = dir + "Functions.cfg";
        return new File(fileName);
    }

    public static void save() {
        File file = getFile();
        // Writes the static singleton rather than any particular object, so save works only after
        // getInstance has set it.
        Util.saveObject(instance, file);
    }

    // Private constructor.
    private LibraryDB() {
        version = CURRENT_VERSION;

        // Add default functions.
        addNewFunctions();
    }

    /**
     * Each entry goes through add, so calling this on an existing library replaces same-named
     * entries rather than duplicating them.
     */
    private void addNewFunctions() {
        // Default categories.
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Mathematics", ""));
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Engineering", ""));
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Statistics", ""));
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Finance", ""));
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Physics", ""));
        add(LibraryDB.LIST_CATEGORY, new LibraryInfo("Chemistry", ""));

        // Default subcategories.
        add(LibraryDB.LIST_SUBCATEGORY, new LibraryInfo("Constants", "Common physics constants.", "Physics"));

        // Default functions.
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("AmortizedLoanPayment(AmountBorrowed,InterestRate,NumOfPayments)=AmountBorrowed*InterestRate/(1-(1+InterestRate)^(-NumOfPayments))", "", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("SpeedOfLight=299792458", "Speed of light in a vacuum.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Cc=8.9875517873681764e9", "Coulomb constant.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("CelciusToFarenheit(Celcius)=Celcius*9/5+32", "Convert to Celcius Farenheit.", "Chemistry", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("CelciusToKelvin(Celcius)=Celcius+273.15", "Convert Celcius to Kelvin.", "Chemistry", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("CompoundInterest(Principal,InterestRate,NumOfCompoundsPerYear,Years)=Principal*(1+InterestRate/NumOfCompoundsPerYear)^(NumOfCompoundsPerYear*Years)", "Final amout of principal at the end of Years.", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Density(Mass,Volume)=Mass/Volume", "Equation of density.", "Chemistry", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("e0=8.8541878176204e-12", "Permittivity of a vacuum.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("ec=1.602176565e-19", "Elementary Charge", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("EffectiveRate(InterestRate,CompoundsPerYear)=(1+InterestRate/CompoundsPerYear)^CompoundsPerYear-1", "", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("FarenheitToCelcius(Farenheit)=(Farenheit-32)*5/9", "Convert Farenheit to Celcius.", "Chemistry", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("FutureValue(PresentValue, InterestRatePerN, N)=PresentValue*(1+InterestRatePerN)^N", "Future value of a present amount.", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("g=9.80665", "Earth acceleration due to gravity.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Gc=6.67384e-11", "Gravitational constant.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("h=6.62606957e-34", "Planck's constant.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("k=1.3806488e-23", "Boltzmann's constant.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Me=9.10938291E-31", "Mass of an electron.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Mn=1.674927351e-27", "Mass of a neutron.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Mp=1.672621777e-27", "Mass of a proton.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Na=6.0221413e23", "Avogadro's number.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("PresentValue(FutureValue, InterestRate, N)=FutureValue/((1+InterestRate)^N)", "Present value of a future amount.", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("Rc=8.3144621", "Gas constant.", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("RemainingBalance(RegularPayment,InterestRate,NumOfPayments,NumOfPaymentsAlreadyMade)=RegularPayment*((1-(1+InterestRate)^(-(NumOfPayments-NumOfPaymentsAlreadyMade)))/InterestRate)", "", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("SimpleInterest(Principal,InterestRate,Years)=Principal*InterestRate*Years", "", "Finance", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("u=1.66053892e-27", "Atomic Mass", "Physics", "Constants"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("u0=4*pi*10^-7", "Permeability of a vacuum.", "Physics", "Constants"));

        // The two definitions are joined with a newline into one entry named factorial;
        // LibraryInfo.getFunctionsAsArray splits them back into the conditional line and the
        // fallback line.
        String str = "";
        str += "factorial(x)=x*factorial(x-1); x>1";
        str += "\n";
        str += "factorial(x)=1";
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo(str, "Factorial of x.", "Mathematics", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("sqrt(x)=\u221Ax", "Squared root of x.", "Mathematics", "All"));
        add(LibraryDB.LIST_FUNCTIONS, new LibraryInfo("mod(x,y)=x-floor(x/y)*y", "Remainder after division (modulo).", "Mathematics", "All"));

    }

    /**
     * Keyed by LibraryInfo.getName, so a new entry replaces any entry of the same name in that
     * list, whatever its category; adding "g=9.8" to the functions list replaces the default g.
     */
    public void add(int type, LibraryInfo info) {
        Map<String, LibraryInfo> list = get(type);
        list.remove(info.getName()); // Remove first to eliminate duplicates.
        list.put(info.getName(), info);
    }

    /**
     * Matches by name only, so any entry with the same name is removed, not just the identical
     * object.
     */
    public void remove(int type, LibraryInfo info) {
        Map<String, LibraryInfo> list = get(type);
        list.remove(info.getName());
    }

    /**
     * Returns the map's live values view in no fixed order; later adds and removes show through
     * it.
     */
    public Collection<LibraryInfo> getCategories() {
        return categories.values();
    }

    public Collection<LibraryInfo> getSubCategories() {
        return subcategories.values();
    }

    public Collection<LibraryInfo> getFunctions() {
        return functions.values();
    }

    public LibraryInfo getFunction(String functionName) {
        return functions.get(functionName);
    }

    /**
     * Any type other than the category and subcategory constants selects the functions map, so a
     * wrong type silently reads or writes functions.
     */
    private Map<String, LibraryInfo> get(int index) {
        switch (index) {
            case LIST_CATEGORY:
                return categories;
            case LIST_SUBCATEGORY:
                return subcategories;
            default:
                return functions;
        }
    }

    /**
     * Rows and columns are padded on demand so the target cell exists; for example, setting
     * ("sqrt", 1, 2) on an empty grid creates two empty rows, then pads row 1 to three cells and
     * fills the last, giving ["", "", "sqrt"].
     */
    public void setFunctionShortcut(String funcName, int rowIndex, int colIndex) {
        System.out.println("setFunctionShortcut(" + funcName + ", " + rowIndex + ", " + colIndex + ")");

        while (functionShortcuts.size() <= rowIndex) {
            functionShortcuts.add(new ArrayList<>(2));
        }

        List<String> row = functionShortcuts.get(rowIndex);
        while (row.size() <= colIndex) {
            row.add("");
        }

        row.set(colIndex, funcName);

        // Each assignment is written to disk at once, unlike add and remove.
        save();
    }

    public String getFunctionShortcut(int rowIndex, int colIndex) {
        // A library deserialized from a file that lacks this field leaves it null, since field
        // initializers do not run during deserialization, so it is created here before use.
        if (functionShortcuts == null) {
            functionShortcuts = new ArrayList<>();
        }

        if (functionShortcuts.size() <= rowIndex) {
            // Cells outside the grid give null, while padded cells inside it give an empty string,
            // so callers must handle both.
            return null;
        }

        List<String> row = functionShortcuts.get(rowIndex);
        if (row.size() <= colIndex) {
            return null;
        }

        return row.get(colIndex);
    }

    public boolean contains(int type, LibraryInfo info) {
        return get(type).containsKey(info.getName());
    }

    public LibraryInfo get(int type, String name) {
        return get(type).get(name);
    }

    public Collection<LibraryInfo> getList(int type) {
        return get(type).values();
    }
}
