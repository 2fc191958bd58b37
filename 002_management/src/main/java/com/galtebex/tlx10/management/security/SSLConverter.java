/*
 * Converts a PEM certificate, with an optional private key, into a PKCS#12 file by running a
 * bundled openssl executable as a separate process. The file is written as cert.p12 in the working
 * directory, and its path is returned. Any output on the process error stream is turned into an
 * exception.
 */
package com.galtebex.tlx10.management.security;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class SSLConverter {
    /**
     * pem is the only input type, and it is the only case the switch handles.
     */
    public enum InputCertType {
        pem
    }

    public static String convertToP12Cert(File certificate, File keyFile, String password, InputCertType inputCertType) throws Exception {
        String userDir = System.getProperty("user.dir");
        // The resource must resolve to a file on disk, because its decoded file path is passed to
        // the process as the executable.
        String openSSLExe = Paths.get(SSLConverter.class.getClassLoader().getResource("openSSL/openssl.exe").toURI()).toString();
        String outputFile = "";
        Process result = null;
        switch (inputCertType) {
            case pem:
                Runtime r = Runtime.getRuntime();
                // Every conversion writes to this same path.
                outputFile = Paths.get(userDir, "cert.p12").toString();
                // each option and its value must be a separate process argument
                List<String> command = new ArrayList<>(Arrays.asList(
                        openSSLExe,
                        "pkcs12",
                        "-export",
                        "-out",
                        outputFile,
                        "-in",
                        certificate.getAbsolutePath()
                ));
                if (keyFile != null) {
                    command.add("-inkey");
                    command.add(keyFile.getAbsolutePath());
                }
                // One password is used both to read the input and to protect the output file.
                if (password != null) {
                    command.add("-passin");
                    command.add("pass:" + password);
                    command.add("-passout");
                    command.add("pass:" + password);
                }
                result = r.exec(command.toArray(new String[0]));
                // The "\\A" delimiter makes the whole stream a single token, so next() reads
                // everything the process wrote.
                Scanner outputTextScanner = new Scanner(result.getInputStream()).useDelimiter("\\A");
                String outputText = outputTextScanner.hasNext() ? outputTextScanner.next() : null;
                Scanner errorTextScanner = new Scanner(result.getErrorStream()).useDelimiter("\\A");
                String errorText = errorTextScanner.hasNext() ? errorTextScanner.next() : null;
                // Any text on the error stream counts as failure.
                if (errorText != null && errorText.length() > 0) {
                    // An openssl message containing "ANY PRIVATE KEY" is reported as a missing key
                    // instead of the raw text.
                    if (errorText.contains("ANY PRIVATE KEY")) {
                        throw new Exception("Private key missing");
                    } else {
                        throw new Exception(errorText);
                    }
                }
                return outputFile;
        }
        // Reached only for an enum value that has no case.
        throw new IllegalStateException("Unexpected value: " + inputCertType);
    }
}
