/*
 * Turns command-line options into settings on a MakeEar and then runs it. main registers each
 * option with a GetoptManager, naming as its handler, by string, a public method of this class. It
 * then calls process() to parse args and fire those handlers, and only afterwards calls doMain.
 * The handlers and doMain share the one MakeEar held in the field, so every setting recorded while
 * parsing reaches its process() call. The help and error handlers call System.exit, so once either
 * is invoked no build runs.
 */
package com.garnetor.wasp.tools.makeear;

import org.ixretia.getopt.manager.GetoptManager;
import org.ixretia.getopt.manager.RuntimeWrappedException;

public class Main {

    /**
     * Initialized when main constructs Main, before GetoptManager can call any handler, so no
     * handler finds it null.
     */
    MakeEar me = MakeEarFactory.newMakeEar();

    public static void main(String[] args) {
        Main mainClass = new Main();
        // mainClass is the object whose methods are called, and option__ErrorHandler is named as
        // the error callback; each handler string passed to addOption must match a method name
        // here exactly, so renaming a method means changing its string too.
        GetoptManager getoptManager = new GetoptManager("j2eeIntegrate",  args, mainClass, "option__ErrorHandler");
        // A long and a short form given the same handler string, like this pair and the m and h
        // pairs below, end in the same setter call.
        getoptManager.addOption("installation-type",               
                2,  "option_AS");
        getoptManager.addOption('i',               
                2,  "option_AS");
        getoptManager.addOption("hotdeploy",         1,  "option_Hotdeploy");
        getoptManager.addOption("http-port",         1,  "option_HttpPort");
        getoptManager.addOption("https-port",        1,  "option_HttpsPort");
        getoptManager.addOption("shared",   1,  "option_NoSelfContaining");
        getoptManager.addOption("demos-ejb",         1,  "option_DemosEjb");
        getoptManager.addOption("modify-environment",                      
                1,  "option_ModifyDemos");
        getoptManager.addOption('m',                     
                1,  "option_ModifyDemos");
        getoptManager.addOption("help",             1,  "option_Help");
        getoptManager.addOption('h',                  
                1,  "option_Help");
        getoptManager.addOption("jms-username",      1,  "option_JmsUsername");
        getoptManager.addOption("jms-password",     
                1,  "option_JmsPassword");
        getoptManager.addOption("jms-topic",        
                1,  "option_JmsTopic");
        getoptManager.addOption("jms-queue",        
                1,  "option_JmsQueue");
        getoptManager.addOption("jms-topic-connection-factory",       
                1,  "option_TopicConnectionFactory");
        getoptManager.addOption("jms-queue-connection-factory",          
                1,  "option_QueueConnectionFactory");
        getoptManager.addOption("self-contained-client", 
                1,  "option_ClientPortation");
        getoptManager.addOption("without-jms",           
                1,  "option_WithoutJMS");
        // Handlers fire during this call, so every MakeEar setter has run before doMain starts the
        // build.
        args = getoptManager.process();
        mainClass.doMain();
    }

    private void doMain() {
        me.process();
    }

    public void option__ErrorHandler(int getopt, int optopt) {
        // Exits with status -1 whatever the two codes are, so a bad option never reaches the
        // build.
        System.exit(-1);
    }

    /**
     * Passes the server type on with no null check, unlike the port options below.
     */
    public void option_AS(String arg) {
        me.setAS(arg);
    }

    public void option_HttpPort(String arg) {
        // A null argument means the option came without a value; it is rejected here instead of
        // being passed on, where concatenation in the setter would turn it into the text null.
        if(arg == null)
            throw new RuntimeWrappedException("Missing value for --http-port");
        me.setHttpPort(arg);
    }

    public void option_HttpsPort(String arg) {
        if(arg == null)
            throw new RuntimeWrappedException("Missing value for --https-port");
        me.setHttpsPort(arg);
    }

    public void option_NoSelfContaining(String arg) {
        me.setNoSelfContaining(arg);
    }

    public void option_DemosEjb(String arg) {
        me.setDemosEjb(arg);
    }

    public void option_ModifyDemos(String arg) {
        me.setModifyDemos(arg);
    }

    public void option_Hotdeploy(String arg) {
        // Only the exact lowercase text false turns hot deploy off; no value, true, or even FALSE
        // all turn it on, since equals is case-sensitive.
        if(arg != null && arg.equals("false"))
            me.setHotdeploy(false);
        else
            me.setHotdeploy(true);
    }

    public void option_JmsUsername(String arg) {
        me.setJmsUsername(arg);
    }

    public void option_JmsPassword(String arg) {
        me.setJmsPassword(arg);
    }

    public void option_JmsTopic(String arg) {
        me.setJmsTopic(arg);
    }

    public void option_JmsQueue(String arg) {
        me.setJmsQueue(arg);
    }

    /**
     * Prints a usage line for each option and ends the JVM without building.
     */
    public void option_Help(String arg) {
        System.out.println("Usage: j2eeIntegrate -i TYPE [options]");
        System.out.println("  -i, --installation-type=TYPE           application server to port to (required)");
        System.out.println("  --hotdeploy[=true|false]               enable hot deploy (default true)");
        System.out.println("  --http-port=PORT                       HTTP port of the web application");
        System.out.println("  --https-port=PORT                      HTTPS port of the web application");
        System.out.println("  --shared                               do not make the application self-containing");
        System.out.println("  --demos-ejb                            include the EJB demos");
        System.out.println("  -m, --modify-environment               modify the demos' environment");
        System.out.println("  -h, --help                             print this help and exit");
        System.out.println("  --jms-username=NAME                    JMS user name");
        System.out.println("  --jms-password=PASSWORD                JMS password");
        System.out.println("  --jms-topic=TOPIC                      JMS topic");
        System.out.println("  --jms-queue=QUEUE                      JMS queue");
        System.out.println("  --jms-topic-connection-factory=NAME    JMS topic connection factory");
        System.out.println("  --jms-queue-connection-factory=NAME    JMS queue connection factory");
        System.out.println("  --self-contained-client                port a self-contained client");
        System.out.println("  --without-jms                          port without JMS");
        // Status 0 marks help as a normal end, unlike the error handler's -1.
        System.exit(0);
    }

    public void option_TopicConnectionFactory(String arg) {
        me.setTopicConnectionFactory(arg);
    }

    public void option_QueueConnectionFactory(String arg) {
        me.setQueueConnectionFactory(arg);
    }

    public void option_ClientPortation(String arg) {
                me.setClientPortation(arg);
    }

    public void option_WithoutJMS(String arg) {
        me.setWithoutJMS(arg);
    }
}
