package com.renrilia.event;

import com.renrilia.settings.Properties;
import com.renrilia.util.Configurable;
import com.renrilia.util.XMLConfigurable;

/**
 * Stand-in for the host framework: a server that the host configures from XML, starts and stops.
 */
public interface EventServer extends XMLConfigurable, Configurable {

    void handle(Event data, long timestamp);

    void start();

    void stop();

    /**
     * Start and stop hand on to onStart and onStop.
     */
    abstract class Abstract implements EventServer {

        @Override
        public void configure(Properties p) {
        }

        @Override
        public void start() {
            onStart();
        }

        @Override
        public void stop() {
            onStop();
        }

        protected abstract void onStart();

        protected abstract void onStop();
    }
}
