/*
 * Stand-in for WSO2's relay StreamingOnRequestDataSource (its POM's parent is not served):
 * a binary message body read from the stream it is given.
 */
package org.wso2.carbon.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class StreamingOnRequestDataSource implements DataSource {

    private final InputStream inputStream;

    public StreamingOnRequestDataSource(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("Read only data source");
    }

    public String getContentType() {
        return "application/octet-stream";
    }

    public String getName() {
        return "StreamingOnRequestDataSource";
    }
}
