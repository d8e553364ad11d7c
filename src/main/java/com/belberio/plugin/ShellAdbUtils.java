/*
 * Runs a shell command through sh, or su when root is asked for, and gathers its exit code and
 * its standard output and error text.
 */
package com.belberio.plugin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellAdbUtils {

    /**
     * Returns null when the shell could not be started or was interrupted. Output lines are
     * joined by "\n" without a trailing one.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        try {
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            String successMsg = readAll(new BufferedReader(new InputStreamReader(process.getInputStream())));
            String errorMsg = readAll(new BufferedReader(new InputStreamReader(process.getErrorStream())));
            return new CommandResult(process.waitFor(), successMsg, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readAll(BufferedReader reader) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(line);
        }
        reader.close();
        return text.toString();
    }

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
