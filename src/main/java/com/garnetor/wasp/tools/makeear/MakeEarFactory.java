/*
 * Hands out one shared MakeEar whose setters translate options into Ant command-line arguments.
 * newMakeEar lazily creates the private implementation under the class lock, so every caller gets
 * the same instance and its accumulated argument list. Setters append to that list in call order;
 * process() then checks wasp.home and the build-runner file, appends the build file and output
 * flags, publishes the host name as a system property, and passes the whole list to
 * AntRunner.main.
 */
package com.garnetor.wasp.tools.makeear;

import com.garnetor.build.ant.AntRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class MakeEarFactory {

    public static final synchronized MakeEar newMakeEar() {
        if(instance == null)
            instance = new MakeEarImpl();
        return instance;
    }

    /**
     * Created on the first call only and never reset, so arguments from earlier setter calls stay
     * for the life of the class.
     */
    private static MakeEarImpl instance = null;

    private static class MakeEarImpl implements MakeEar {

        public void process() {
            String waspRoot = System.getProperty("wasp.home");

            // A missing property or build file prints a message and returns normally, so the
            // caller sees no error and no build runs.
            if(waspRoot == null) {
                System.out.println("Property wasp.home must be set");
                return;
            }

            String buildRunnerFile = waspRoot + "/conf/porting/build-runner.xml";
            if(!(new File(buildRunnerFile)).exists()) {
                System.out.println("Cannot find file : " + buildRunnerFile);
                return;
            }

            // Appended after every setter's arguments, so the list sent to Ant begins with the -D
            // properties; a second process() call would append these four entries again.
            buildArgs.add("-buildfile");
            buildArgs.add(buildRunnerFile);
            buildArgs.add("-emacs");
            buildArgs.add("-quiet");

            // Runs before AntRunner so the real.hostname property is already set when the build
            // starts.
            setRealHostName();

            AntRunner.main((String[])buildArgs.toArray(new String[0]));
        }

        private void setRealHostName() {
            String realHostName = null;
            // UnknownHostException is caught inside and SecurityException outside; both fall back
            // to localhost, so the property is set on every path.
            try
            {
                try
                {
                    realHostName = InetAddress.getLocalHost().getHostName();
                }
                catch(UnknownHostException e)
                {
                    realHostName = "localhost";
                }
            }
            catch(SecurityException e)
            {
                realHostName = "localhost";
            }
            System.setProperty("real.hostname", realHostName);
        }

        public void setAS(String arg) {
            // String concatenation turns a null arg into -Das=null.
            buildArgs.add("-Das=" + arg);
        }

        public void setHotdeploy(boolean hotdeploy) {
            // Vector.remove drops only the first matching entry, so hotdeploy enabled twice and
            // then disabled still leaves one -Dhotdeploy= in the list.
            if(hotdeploy)
                buildArgs.add("-Dhotdeploy=");
            else
                buildArgs.remove("-Dhotdeploy=");
        }

        public void setHttpPort(String arg) {
            buildArgs.add("-Dhttp.port=" + arg);
        }

        public void setHttpsPort(String arg) {
            buildArgs.add("-Dhttps.port=" + arg);
        }

        public void setNoSelfContaining(String arg) {
            // Defines the property with an empty value; the arg is not used, as in the other
            // setters below that add a bare -D property.
            buildArgs.add("-Dno-self-containing=");
        }

        public void setDemosEjb(String arg) {
            buildArgs.add("-Ddemo.ejb=");
        }

        public void setModifyDemos(String arg) {
            buildArgs.add("-Dmodify.demos=");
        }

        public void setJmsUsername(String arg) {
            buildArgs.add("-Djms.username=" + arg);
        }

        public void setJmsPassword(String arg) {
            buildArgs.add("-Djms.password=" + arg);
        }

        public void setJmsTopic(String arg) {
            buildArgs.add("-Djms.topic=" + arg);
        }

        public void setJmsQueue(String arg) {
            buildArgs.add("-Djms.queue=" + arg);
        }

        public void setTopicConnectionFactory(String arg) {
            buildArgs.add("-Djms.tcf=" + arg);
        }

        public void setQueueConnectionFactory(String arg) {
            buildArgs.add("-Djms.qcf=" + arg);
        }

        public void setClientPortation(String arg) {
            buildArgs.add("-Dclient.portation=");
        }

        public void setWithoutJMS(String arg) {
            buildArgs.add("-Dwithout.jms=");
        }

        /**
         * Raw Vector of strings in call order; it is the state that the setters and process()
         * share.
         */
        private Vector buildArgs = new Vector();
    }
}
