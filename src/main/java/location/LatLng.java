/*
 * Protobuf-lite message holding a latitude and a longitude as doubles under field numbers 1 and 2.
 * Its setters are private, so values are set through Builder, which calls copyOnWrite before each
 * write. The protobuf runtime calls dynamicMethod to create instances, builders and the parser and
 * to get the field layout, and a single default instance registered at class load backs all of
 * these.
 */
package location;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class LatLng extends GeneratedMessageLite
        implements MessageLiteOrBuilder {
    private static final LatLng DEFAULT_INSTANCE;
    public static final int LATITUDE_FIELD_NUMBER = 1;
    public static final int LONGITUDE_FIELD_NUMBER = 2;
    private static volatile Parser PARSER;
    private double latitude_;
    private double longitude_;

    static {
        // Registering the default instance lets the runtime find it by class when it parses or
        // builds.
        LatLng latLng = new LatLng();
        DEFAULT_INSTANCE = latLng;
        GeneratedMessageLite.registerDefaultInstance(LatLng.class, latLng);
    }

    private LatLng() {
    }

    public static LatLng getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    /**
     * Private, so only Builder can change a message's values.
     */
    private void setLatitude(double d) {
        this.latitude_ = d;
    }

    private void setLongitude(double d) {
        this.longitude_ = d;
    }

    public double getLatitude() {
        return this.latitude_;
    }

    public double getLongitude() {
        return this.longitude_;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object obj, Object obj2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new LatLng();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objectArray = new Object[] { "latitude_", "longitude_" };
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "", objectArray);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            // Lazy creation with double-checked locking: PARSER is volatile, and the second read
            // inside the lock keeps two threads from each creating a parser.
            case GET_PARSER: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (LatLng.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            // Reports itself initialized unconditionally, so the matching set request stores
            // nothing.
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        // Any other request from the runtime is rejected.
        throw new UnsupportedOperationException();
    }

    public static final class Builder
            extends GeneratedMessageLite.Builder
            implements MessageLiteOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * copyOnWrite first gives the builder its own instance to write to, then the value is set
         * on it.
         */
        public Builder setLatitude(double d) {
            this.copyOnWrite();
            ((LatLng) this.instance).setLatitude(d);
            return this;
        }

        public Builder setLongitude(double d) {
            this.copyOnWrite();
            ((LatLng) this.instance).setLongitude(d);
            return this;
        }
    }
}
