/*
 * Collects build settings through one setter per command-line option and runs the build when
 * process() is called; in the shown implementation the setters only record values and nothing
 * happens until process().
 */
package com.garnetor.wasp.tools.makeear;

public interface MakeEar {

    void process();

    void setAS(String arg);

    void setHttpPort(String arg);

    void setHttpsPort(String arg);

    void setNoSelfContaining(String arg);

    void setDemosEjb(String arg);

    void setModifyDemos(String arg);

    void setJmsUsername(String arg);

    void setJmsPassword(String arg);

    void setJmsTopic(String arg);

    void setJmsQueue(String arg);

    void setTopicConnectionFactory(String arg);

    void setQueueConnectionFactory(String arg);

    void setHotdeploy(boolean hotdeploy);

    void setClientPortation(String arg);

    void setWithoutJMS(String arg);
}
