package yo.radar.foreca.model;

import java.util.List;

/**
 * What the tile service offers: its layers, each with the times it has tiles for.
 */
public class CapabilitiesData {
    public List<Layer> layers;

    public static class Layer {
        public int id;
        /**
         * UTC, for example 2026-12-17T12:00:00Z.
         */
        public List<String> times;
    }
}
