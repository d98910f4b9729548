/*
 * Holds a Hadoop Configuration inside a SerializableConfiguration so it can travel with serialized
 * work, and hands it back from get().
 */
package org.apache.iceberg.rest.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.hadoop.SerializableConfiguration;
import org.apache.iceberg.relocated.com.google.common.base.Preconditions;
import org.apache.iceberg.util.SerializableSupplier;

/**
 * Supplies the {@code Configuration} wrapped in the {@code SerializableConfiguration} held since creation,
 * as a serializable {@code Supplier}.
 */
public class SerializableConfSupplier implements SerializableSupplier<Configuration> {

    private static final long serialVersionUID = 1L;

    private SerializableConfiguration conf;

    private SerializableConfSupplier() {

    }

    /**
     * Wraps the given configuration, and a null argument fails the Guava check with a
     * NullPointerException carrying this message.
     */
    public SerializableConfSupplier(Configuration conf) {
        this.conf = new SerializableConfiguration(
                Preconditions.checkNotNull(conf, "Configuration must not be null"));
    }

    /**
     * Keeps the given wrapper as it is instead of wrapping it again.
     */
    public SerializableConfSupplier(SerializableConfiguration conf) {
        this.conf = Preconditions.checkNotNull(conf, "SerializableConfiguration must not be null");
    }

    @Override
    public Configuration get() {
        return conf.get();
    }

}
