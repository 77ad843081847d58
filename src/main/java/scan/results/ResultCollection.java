/*
 * Streams one CSV row per architecture result to a file named after the results path, with a
 * header row taken from the first result, and keeps run metadata as Variant values. Rows are
 * written as results arrive through addResult, and save closes the writer after the last one.
 */
package scan.results;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import scan.Params;
import scan.elements.Variant;

public class ResultCollection implements Serializable {

    private static final long serialVersionUID = -7325169494329732568L;
    
    protected Variant stamp;
    protected Variant filePath;
    protected Variant inputFile;
    protected Variant stkPath;
    private final CSVWriter writer;
    private long n_results;
    
    public ResultCollection() throws IOException {
        this.n_results = 0;
        // Fields are separated by ';' and never quoted.
        this.writer = new CSVWriter(new FileWriter(Params.path_save_results_files + ".csv"), ';', CSVWriter.NO_QUOTE_CHARACTER);
        // The backslashes are literal characters in the pattern, so the stamp reads year\month\day
        // followed by the time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy\\MM\\dd HH:mm:ss");
        this.stamp = new Variant(dateFormat.format(new Date()));
        this.inputFile = new Variant(Params.input_file);
        String fileName;
        if(Params.input_file_extension.equalsIgnoreCase("INPUTS"))
            fileName = Params.input_file;
        else {
            // Keeps the text between the first backslash and the first dot, e.g. "inputs\run1.txt"
            // gives "run1"; with no backslash start is -1 and the name starts at index 0.
            int start = Params.input_file.indexOf("\\");
            int end = Params.input_file.indexOf(".");
            fileName = Params.input_file.substring(start + 1, end);
        }
        fileName = Params.path_save_results + "\\" + fileName;
        // Each backslash is doubled, e.g. "out\run1" becomes "out\\run1"; the regex matches one
        // backslash and the replacement stands for two.
        this.filePath = new Variant(fileName.replaceAll("\\\\", "\\\\\\\\"));
        this.stkPath = new Variant(Params.stk_path);
    }
    
    public String getStamp() {
        return (String) this.stamp.getValue();
    }
    
    public String getFilePath() {
        return (String) this.filePath.getValue();
    }
    
    public String getInputFile() {
        return (String) this.inputFile.getValue();
    }
    
    public String getStkPath() {
        return (String) this.stkPath.getValue();
    }
    
    /**
     * Null results are ignored and do not count toward the header check.
     */
    public void addResult(Result result) {
        if(result == null)
            return;
        this.n_results++;
        
        Set<String> var_names = result.getArch().getVarNames();
        List<String> var_list = new ArrayList<>(var_names);
        
        String[] row = new String[var_list.size() + 1];
        
        // The first result also writes the header row
        if(this.n_results == 1) {
            for(int i = 0; i < var_list.size(); i++) {
                row[i] = var_list.get(i);
            }
            row[row.length - 1] = "path";
            this.writer.writeNext(row);
        }
        
        // Every cell is overwritten, so reusing the header array leaves no header text in the row;
        // a missing variable writes an empty cell.
        for(int i = 0; i < var_list.size(); i++) {
            Object value = result.getArch().getVariable(var_list.get(i));
            if(value != null)
                row[i] = value.toString();
            else
                row[i] = "";
        }
        row[row.length - 1] = result.path;

        this.writer.writeNext(row);
    }

    /**
     * Closing flushes buffered rows, so call it once, after the last addResult.
     */
    public void save() throws Exception {
        this.writer.close();
    }
}
