/*
 * Tests the kBerry translator end to end: each test writes .kb source into a temporary home, runs
 * parse or the wrapper's main, and checks the printed echo and the files written under
 * kberry-c/<class>. setUp redirects user.home, stdout, stderr and stdin before every test, and
 * tearDown restores the originals that the fields saved when the instance was built. The last
 * three translation tests compile the generated class with the system compiler and run its main
 * through a class loader to check what the translated program prints.
 */
package io.github.dalsalia.kberry;

import io.github.dalsalia.kberry.supp.CLS;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JTextArea;
import javax.tools.ToolProvider;
import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KBerryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Collect everything the code under test prints; JUnit builds a fresh instance per test
     * method, so buffers never carry over between tests.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    /**
     * Field initializers run before setUp swaps the streams, so these hold the real console
     * streams for tearDown.
     */
    private final PrintStream oldOut = System.out, oldErr = System.err;
    private final InputStream oldIn = System.in;
    private final String oldHome = System.getProperty("user.home");

    @Before
    public void setUp() {
        // Pointing user.home at the temporary root makes the translator write its kberry-c output
        // and logs there, where outDir and the log test look.
        System.setProperty("user.home", home.getRoot().getPath());
        // Autoflush pushes each println straight into the buffer so assertions see it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        // parse closes System.in, so each test hands it a fresh stream.
        System.setIn(new ByteArrayInputStream(new byte[0]));
    }

    @After
    public void tearDown() {
        System.setOut(oldOut);
        System.setErr(oldErr);
        System.setIn(oldIn);
        System.setProperty("user.home", oldHome);
    }

    /**
     * Writes text as UTF-8 to prog.kb inside a new subfolder of the temporary home and returns
     * that file.
     */
    private File kbFile(String folder, String text) throws Exception {
        File file = new File(home.newFolder(folder), "prog.kb");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * For example, outDir("Hello") is <home>/kberry-c/Hello, the folder holding Hello.java and
     * run-Hello.bat.
     */
    private Path outDir(String cls) {
        return home.getRoot().toPath().resolve("kberry-c").resolve(cls);
    }

    /**
     * Runs the translator on kb and returns the generated <cls>.java, decoded as UTF-8.
     */
    private String translate(String kb, String cls) throws Exception {
        kBerry.parse(kbFile("src", kb).getPath(), cls);
        return new String(Files.readAllBytes(outDir(cls).resolve(cls + ".java")), StandardCharsets.UTF_8);
    }

    /** Compiles the written class with javac and runs its main with the given stdin; returns what it prints. */
    private String compileAndRun(String cls, String stdin) throws Exception {
        Path dir = outDir(cls);
        // A result of 0 means the compile succeeded; with no -d option javac puts the .class
        // beside the source, which is the folder the loader below searches.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, dir.resolve(cls + ".java").toString()));
        ByteArrayOutputStream ran = new ByteArrayOutputStream();
        // A separate buffer keeps the translator's earlier echo out of the returned text, so only
        // the generated program's output is compared.
        System.setOut(new PrintStream(ran, true));
        // The generated program may read stdin; the Rules test feeds its txtin a name this way.
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()})) {
            // The cast makes the empty array the single String[] argument instead of spreading it
            // as varargs.
            loader.loadClass(cls).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        return ran.toString();
    }

    @Test
    public void wrapperPromptsForPathWithSpaceAndClassNameAndWritesRunnableJava() throws Exception {
        File kb = kbFile("my progs", "print(\"hello\")$\n:end\n");
        // Two input lines answer the wrapper's two prompts: the path, whose folder name contains a
        // space, then the class name Hello.
        System.setIn(new ByteArrayInputStream((kb.getPath() + "\nHello\n").getBytes(StandardCharsets.UTF_8)));

        kBerryWrapper.main(new String[0]);

        String printed = out.toString();
        // "KB File: " runs straight into "Contents:" because a typed path is not echoed, unlike
        // parse with a path argument.
        assertTrue(printed, printed.startsWith("KB File: Contents:\n\nprint(\"hello\")$\n:end\n"));
        assertTrue(printed, printed.contains("Output class name: "));
        assertTrue(printed, printed.contains("OUTPUT:\n\n//Imports:\npublic class Hello {"));
        assertTrue(Files.exists(outDir("Hello").resolve("run-Hello.bat")));
        assertEquals("hello\n", compileAndRun("Hello", ""));
    }

    @Test
    public void parseWithPathEchoesItAndWritesJavaAndBatchScript() throws Exception {
        File kb = kbFile("src", "print(\"hello\")$\n:end\n");

        kBerry.parse(kb.getPath(), "Hello");

        String printed = out.toString();
        assertTrue(printed, printed.startsWith("KB File: " + kb.getPath() + "\nContents:\n"));
        assertTrue(printed, printed.contains("Output class name: Hello\n"));
        assertEquals("//Imports:\npublic class Hello {\npublic static void main(String [] args) { \n"
                + "System.out.println(\"hello\");\n}\n} // EOF\n",
                new String(Files.readAllBytes(outDir("Hello").resolve("Hello.java")), StandardCharsets.UTF_8));
        assertEquals("@echo off\njavac Hello.java\nif %ERRORLEVEL% EQU 0 echo Build Successful!\n"
                + "java Hello\ndel Hello.class\npause>nul\n",
                new String(Files.readAllBytes(outDir("Hello").resolve("run-Hello.bat")), StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileReportsFatalAndWritesLogOnFreshHome() throws Exception {
        try {
            kBerry.parse(new File(home.getRoot(), "none.kb").getPath(), "Missing");
            // The test expects a headless run, where the error dialog throws HeadlessException;
            // reaching fail means no dialog was attempted.
            fail("the error dialog needs a display");
        }
        catch (HeadlessException expected) {
            // The report and the log come before the dialog.
        }

        assertTrue(err.toString(), err.toString().contains("FATAL:\nFile not found!\n"));
        // kberry-c did not exist in the fresh home, so the log file must be its only entry.
        File[] logs = new File(home.getRoot(), "kberry-c").listFiles();
        assertEquals(1, logs.length);
        // The name expects one four-digit field and five two-digit fields, joined by hyphens,
        // between log- and .log.
        assertTrue(logs[0].getName(), logs[0].getName().matches("log-\\d{4}(-\\d\\d){5}\\.log"));
        assertEquals("FATAL: \nFile not found!\n", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void readFileDecodesWithTheGivenCharset() throws Exception {
        // Non-ASCII characters make the test fail if decoding ignores the given charset.
        File file = kbFile("src", "héllo wörld ✓");

        assertEquals("héllo wörld ✓", kBerry.readFile(file.getPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void clearLeavesOnlyTheClearedMessage() {
        JTextArea area = new JTextArea("old output\n");

        CLS.clear(area);

        assertEquals("Console Cleared.\n\n", area.getText());
    }

    @Test
    public void andOrStringLiteralsAndEndCountTranslateToRunnableJava() throws Exception {
        // The quoted do: and if: check that text inside string literals is left untranslated, and
        // then: directly after a closing parenthesis checks keyword matching without a space.
        String java = translate("&integer x = 5$\n"
                + "print(\"do: say if: hi\")$\n"
                + "if: x > 1 :and: x < 10 then:\nprint(\"in range\")$\n:end\n"
                + "if: \"Bob\".equals(\"Bob\")then:\nprint(\"hi Bob\")$\n:end\n"
                + "if: x < 0 :or: x == 5 then:\nprint(\"five\")$\n:end\n"
                + ":end\n", "Demo");

        assertTrue(java, java.contains("if ( x > 1 && x < 10 ) {"));
        assertTrue(java, java.contains("System.out.println(\"do: say if: hi\");"));
        assertTrue(java, java.contains("if ( \"Bob\".equals(\"Bob\")) {"));
        assertTrue(java, java.contains("if ( x < 0 || x == 5 ) {"));
        // Three if: and four :end, one of them closing main.
        assertTrue(out.toString(), out.toString().contains("\nIFCOUNT: -1\n"));
        assertEquals("do: say if: hi\nin range\nhi Bob\nfive\n", compileAndRun("Demo", ""));
    }

    @Test
    public void typesSolidTxtinMethodsElseAndCommentsTranslateToRunnableJava() throws Exception {
        // Covers /## ##/ becoming a block comment, SOLID becoming final, the &integer, &dec, &str
        // and &boolean types, and txtin, which needs the Scanner import.
        String java = translate("/## rules ##/\n"
                + "SOLID&integer a = 1$\nSOLID&dec d = 1.5$\n&boolean b = false$\n"
                + "if: b then:\nprint(a)$\n:else:\nprint(d)$\n:end\n"
                + "print(greet(txtin()))$\n"
                + ":end\n"
                + "as: &str greet(&str n) do:\nSOLID&str hi = \"hi \"$\nreturn hi + n$\n:end\n"
                + "as: &void unused() do:\n&integer i = 0$\n:end\n", "Rules");

        assertTrue(java, java.startsWith("//Imports:\nimport java.util.Scanner;\n"));
        assertTrue(java, java.contains("/* rules */\nfinal int a = 1;\nfinal double d = 1.5;\nboolean b = false;\n"));
        assertTrue(java, java.contains("public static String greet(String n) {\nfinal String hi = \"hi \";"));
        assertTrue(java, java.contains("} else {"));
        // b is false, so the else branch prints d as 1.5; then txtin reads "Ann" and greet returns
        // "hi Ann"; unused is never called.
        assertEquals("1.5\nhi Ann\n", compileAndRun("Rules", "Ann\n"));
    }
}
