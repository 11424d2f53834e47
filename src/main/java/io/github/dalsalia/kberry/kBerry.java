/*
 * Translates a small keyword language into a Java source file. parse reads the whole input file
 * into one string and splits it into tokens. It rewrites each token outside string literals by
 * fixed text substitutions, then wraps the result in a class with a main method. It writes that
 * file, plus a batch script that builds and runs it, under kberry-c in the user's home directory.
 * countStr supports the token checks, and throwError reports failures to stderr, a log file and a
 * dialog.
 */
package io.github.dalsalia.kberry;

import io.github.dalsalia.kberry.supp.PopupHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class kBerry {

    /**
     * Either argument may be null, and then that value is read from standard input: the path as a
     * whole line, the class name as the next whitespace-delimited token. The class name is also
     * used as the output directory and file name, since a public Java class must sit in a file of
     * the same name.
     */
    public static void parse(String inKB, String outClass) {

        // One Scanner serves both prompts and is read only for an argument that is null.
        Scanner scan = new Scanner(System.in);
        String input = null;

        // The prompt is printed even when a path is passed in, and the path is echoed right after
        // it.
        System.out.print("KB File: ");

        if (inKB != null) {
            System.out.println(inKB);
            InputStream is = null;

            try {
                is = new FileInputStream(inKB);
            }
            catch (FileNotFoundException ex) {
                throwError("File not found!");
                ex.printStackTrace();
                return;
            }
            // InputStreamReader is given no charset here, so the file is decoded with the platform
            // default.
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));

            String line = null;
            // If this first read fails there is no return: line stays null, the loop is skipped
            // and parsing goes on with empty content.
            try {
                line = buf.readLine();
            }
            catch (IOException ex) {
                throwError("IOException. Problem reading text!");
                ex.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                // readLine strips line terminators, so each line is re-terminated with a plain
                // newline whatever the file used.
                sb.append(line).append("\n");
                try {
                    line = buf.readLine();
                }
                catch (IOException e) {
                    throwError("IOException. Problem reading text!");
                    e.printStackTrace();
                    return;
                }
            }
            try {
                buf.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            String fileAsString = sb.toString();
            System.out.println("Contents:\n\n" + fileAsString);

            input = fileAsString;
        }
        else {
            // Same read as the branch above, but the path comes from standard input.
            InputStream is = null;

            // nextLine() reads the whole line, so a path containing spaces can be entered here.
            try {
                is = new FileInputStream(scan.nextLine());
            }
            catch (FileNotFoundException ex) {
                throwError("File not found!");
                ex.printStackTrace();
                return;
            }
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));

            String line = null;
            try {
                line = buf.readLine();
            }
            catch (IOException ex) {
                throwError("IOException. Problem reading text!");
                ex.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line).append("\n");
                try {
                    line = buf.readLine();
                }
                catch (IOException e) {
                    throwError("IOException. Problem reading text!");
                    e.printStackTrace();
                    return;
                }
            }
            try {
                buf.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            String fileAsString = sb.toString();
            System.out.println("Contents:\n\n" + fileAsString);

            input = fileAsString;
        }

        System.out.print("Output class name: ");

        String outfile;

        if (outClass != null) {
            outfile = outClass;
            System.out.println(outClass);
        }
        else {
            outfile = scan.next();
        }

        // head opens two blocks, the class and main, while end closes only one, so the input
        // itself must supply the closing of main for the result to compile.
        String imports = "//Imports:\n", head = "public class " + outfile + " {\n" + "public static void main(String [] args) { \n";

        // Net count of if: minus :end seen outside strings; a non-zero total is only printed,
        // never used to change the output.
        int ifdepth = 0;

        boolean amString = false;

        // Windows batch script that compiles the generated file, reports success only when javac
        // exits with 0, runs the class, deletes the .class file and waits for a key press.
        String batchscript = "@echo off\n" + "javac " + outfile + ".java\n" + "if %ERRORLEVEL% EQU 0 echo Build Successful!\n" + "java " + outfile + "\n" + "del " + outfile + ".class\n" + "pause>nul";

        String end = "} // EOF";

        String code = "No Code!", output = "";

        // Split before whitespace, quotes and '$' so string literals can be tracked token by token
        String[] split = input.split("(?=\\s+)|(?=\")|(?=[$])");

        if (split.length > 0) {
            code = "";
        }

        // Set when any rewritten token used txtin(, so the Scanner import is emitted only when
        // needed.
        boolean ScannerImport = false;

        for (String keyWord : split) {
            // Each raw token, and after it the string state, is echoed for tracing.
            System.out.println(keyWord);
            // The split puts each quote at the start of its own token, so a token holds at most
            // one quote and each quote flips the state once. Example: print("hi there")$ gives the
            // tokens print( then "hi then space-there then ") then $; the first becomes
            // System.out.println(, the next two stay as written, the fourth turns the state off,
            // and $ becomes a semicolon, giving System.out.println("hi there");
            if (countStr(keyWord, "\"") > 0) {
                amString = !amString;
            }

            // Rewriting is skipped inside string literals. The toggle runs before rewriting, so the
            // token that opens a quote is left as written and the rest of the closing one is
            // rewritten.
            if (!amString) {
                // $ is the statement terminator, and /## and ##/ become block comment delimiters.
                keyWord = keyWord.replaceAll("[$]", ";");
                keyWord = keyWord.replaceAll("[/]##", "/*");
                keyWord = keyWord.replaceAll("##[/]", "*/");
                keyWord = keyWord.replaceAll("print[(]", "System.out.println(");

                // Counted before the replacement below, which removes the if: markers.
                if (countStr(keyWord, "if:") > 0) {
                    ifdepth += countStr(keyWord, "if:");
                }

                keyWord = keyWord.replaceAll("if:", "if (");
                keyWord = keyWord.replaceAll(":and:", "&&");
                keyWord = keyWord.replaceAll(":or:", "||");
                keyWord = keyWord.replaceAll("then:", ") {");

                if (countStr(keyWord, ":end") > 0) {
                    ifdepth -= countStr(keyWord, ":end");
                }

                keyWord = keyWord.replaceAll(":end", "}");

                keyWord = keyWord.replaceAll(":else:", "} else {");

                // The SOLID forms must be replaced before the plain & forms, otherwise
                // SOLID&integer would end up as SOLIDint.
                keyWord = keyWord.replaceAll("SOLID&integer", "final int");
                keyWord = keyWord.replaceAll("SOLID&boolean", "final boolean");
                keyWord = keyWord.replaceAll("SOLID&str", "final String");
                keyWord = keyWord.replaceAll("SOLID&dec", "final double");

                keyWord = keyWord.replaceAll("&integer", "int");
                keyWord = keyWord.replaceAll("&boolean", "boolean");
                keyWord = keyWord.replaceAll("&str", "String");
                keyWord = keyWord.replaceAll("&dec", "double");
                keyWord = keyWord.replaceAll("&void", "void");

                if (countStr(keyWord, "txtin(") > 0) {
                    ScannerImport = true;
                }

                // Each txtin( call builds its own Scanner on System.in and reads one
                // whitespace-delimited token.
                keyWord = keyWord.replaceAll("txtin[(]", "new Scanner(System.in).next(");

                keyWord = keyWord.replaceAll("as:", "public static");
                keyWord = keyWord.replaceAll("do:", "{");
            }

            code += keyWord;
            System.out.println(amString);
        }

        if (ifdepth != 0) {
            System.out.println("IFCOUNT: " + ifdepth);
        }

        if (ScannerImport) {
            imports += "import java.util.Scanner;\n";
        }

        // The import lines come first because Java requires them before the class declaration.
        output = imports + head + code + end;

        System.out.println("\n\nOUTPUT:\n");
        System.out.println(output);

        (new File(System.getProperty("user.home") + "/kberry-c/" + outfile + "/")).mkdirs();

        // The mkdirs call above creates kberry-c/<class name> with any missing parents.
        // PrintWriter creates or truncates the .java file, and a failure here is reported but the
        // batch script is still written.
        try (PrintWriter out = new PrintWriter(System.getProperty("user.home") + "/kberry-c/" + outfile + "/" + outfile + ".java")) {
            out.println(output);
        }
        catch (FileNotFoundException e) {
            throwError("File export fail.");
            e.printStackTrace();
        }

        try (PrintWriter out = new PrintWriter(System.getProperty("user.home") + "/kberry-c/" + outfile + "/run-" + outfile + ".bat")) {
            out.println(batchscript);
        }
        catch (FileNotFoundException e) {
            throwError("File export fail.");
            e.printStackTrace();
        }

        // Closing this Scanner also closes System.in.
        scan.close();

    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit:
     * countStr("::end:end", ":end") finds index 1, resumes at 5, finds index 5, resumes at 9 and
     * returns 2, while countStr("aaa", "aa") returns 1.
     */
    private static int countStr(String text, String findStr) {
        int lastIndex = 0, count = 0;

        while (lastIndex != -1) {

            lastIndex = text.indexOf(findStr, lastIndex);

            if (lastIndex != -1) {
                count++;
                lastIndex += findStr.length();
            }
        }

        return count;
    }

    /**
     * Reports rather than throws, and control returns to the caller. The message goes to stderr,
     * to a log file and then to a dialog.
     */
    public static void throwError(String message) {

        System.err.println("\n\nFATAL:\n" + message);

        (new File(System.getProperty("user.home") + "/kberry-c/")).mkdirs();

        // The log name is timestamped to the second, so a second error within the same second
        // overwrites the earlier log.
        try (PrintWriter out = new PrintWriter(System.getProperty("user.home") + "/kberry-c/log-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".log")) {
            out.println("FATAL: \n" + message);
        }
        catch (FileNotFoundException ex) {
            System.err.println("\n\nFATAL:\nFile export fail.");
            ex.printStackTrace();
        }

        // showMessageDialog is modal, so this call blocks until the user dismisses the box.
        PopupHandler.errorBox("FATAL:\n" + message, "kBerry ERROR");
    }

    /**
     * Reads the whole file into memory and decodes it with the given charset; any IOException
     * propagates to the caller.
     */
    public static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }
}
