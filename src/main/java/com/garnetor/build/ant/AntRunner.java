package com.garnetor.build.ant;

/**
 * Runs Apache Ant with the given command-line arguments.
 */
public final class AntRunner {

    private AntRunner() {
    }

    public static void main(String[] args) {
        org.apache.tools.ant.Main.main(args);
    }
}
