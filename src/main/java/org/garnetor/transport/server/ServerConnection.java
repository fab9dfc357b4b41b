/*
 * Pairs a request's address, client address and method with its input message and the output
 * message carrying the answer; the setters let a handler replace either message.
 */
package org.garnetor.transport.server;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.URI;

/**
 * One request received by a transport, with its answer.
 */
public interface ServerConnection {

    URI getURI();

    String getClientAddress();

    TransportMethod getMethod();

    InputMessage getInputMessage();

    void setInputMessage(InputMessage message);

    OutputMessage getOutputMessage();

    void setOutputMessage(OutputMessage message);
}
