/*
 * Checks the data source that MapEngine builds against the map server's data: floors and floor
 * graphs of building 0A2L01, code 401 without a key, code 1 for an unknown floor, answers from the
 * memory cache when the server is unreachable, and failures on cut or floorless bodies. Each
 * request passes a Result and waits on the main looper with await. get rethrows a failure as an
 * AssertionError, while tests that expect a failure read error directly.
 */
package com.midaza.gl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.midaza.gl.MapEngine;
import com.midaza.gl.MapTestSupport;
import com.midaza.gl.data.impl.HospitalDataSource;
import com.midaza.gl.data.impl.MemoryDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;

import org.junit.Test;

import java.util.List;

/**
 * The data source built by MapEngine, against the map-service stand-in.
 */
public class DataSourceTest extends MapTestSupport {

    /**
     * Requests the floors of building 0A2L01 and waits; any failure fails the test through get.
     */
    private static List<FloorDataModel> floors(IDataSource source) {
        Result<List<FloorDataModel>> result = new Result<>();
        source.requestFloorWithBuilding("0A2L01", result);
        return result.await().get();
    }

    /**
     * Requests one floor's graph the same way.
     */
    private static PlanarGraph graph(IDataSource source, String floorId) {
        Result<PlanarGraph> result = new Result<>();
        source.requestPlanarGraph(floorId, result);
        return result.await().get();
    }

    @Test
    public void loadsFloorsOfBuildingAndLayersOfFloorAndBase() {
        IDataSource source = MapEngine.createDataSource(context);
        List<FloorDataModel> floors = floors(source);
        assertEquals(2, floors.size());
        assertEquals("0A2L01F01", floors.get(0).getFloorId());
        // F01 is the default floor, the one showBuilding waits for.
        assertTrue(floors.get(0).isDefaultFloor());
        assertEquals("F1", floors.get(0).getFloorName());
        assertEquals("0A2L01F02", floors.get(1).getFloorId());
        assertFalse(floors.get(1).isDefaultFloor());
        assertEquals(5.0, floors.get(1).getAltitude(), 0);

        PlanarGraph f01 = graph(source, "0A2L01F01");
        assertEquals("0A2L01F01", f01.getFloorId());
        assertEquals(1, f01.getFeatureCollectionByName("frame").getFeatures().size());
        // A layer without features still comes back as an empty collection, since a null one would
        // throw here.
        assertEquals(0, f01.getFeatureCollectionByName("shop").getFeatures().size());
        assertEquals(2, f01.getFeatureCollectionByName("facility").getFeatures().size());
        FeatureCollection area = f01.getFeatureCollectionByName("area");
        assertEquals(7, area.getFeatures().size());
        Feature p01 = area.getFeatures().get(0);
        assertEquals("0A2L01F01P01", p01.getId());
        assertEquals("P01", p01.getDisplay());
        assertEquals(22001000, p01.getCategory());
        assertEquals("0A2L01F01", p01.getFloorId());
        // A point inside area P01, showing that the geometry keeps map coordinates.
        assertTrue(p01.getGeometry().contains(MapEngine.GEOMETRY_FACTORY.createPoint(
                new com.vividsolutions.jts.geom.Coordinate(13555752.7463767, 3656062.39609395))));
        // Centre and camera bounds come from the frame.
        assertEquals(13555750, f01.getMapCenterX(), 1e-6);
        assertEquals(3656065, f01.getMapCenterY(), 1e-6);
        // The envelope is 100 by 70, and its middle, ((13555700 + 13555800) / 2, (3656030 +
        // 3656100) / 2) = (13555750, 3656065), is the centre checked above.
        assertEquals(13555700, f01.getEnvelopeRect().left, 0);
        assertEquals(3656030, f01.getEnvelopeRect().top, 0);
        assertEquals(13555800, f01.getEnvelopeRect().right, 0);
        assertEquals(3656100, f01.getEnvelopeRect().bottom, 0);

        // F00 is not in the floor list yet can still be requested; its graph holds the entrance
        // area.
        PlanarGraph base = graph(source, "0A2L01F00");
        FeatureCollection entrance = base.getFeatureCollectionByName("area");
        assertEquals(1, entrance.getFeatures().size());
        assertEquals("Entrance", entrance.getFeatures().get(0).getDisplay());
    }

    @Test
    public void requestWithoutKeyGivesAppKeyError() {
        // Without a key, both kinds of request fail with code 401 and that message.
        IDataSource source = IDataSourceFactory.createNewDataSource(context, "", new MemoryDataSourceCache());
        Result<List<FloorDataModel>> result = new Result<>();
        source.requestFloorWithBuilding("0A2L01", result);
        DataException error = (DataException) result.await().error;
        assertEquals(401, error.getCode());
        assertEquals("AppKey error", error.getMessage());

        Result<PlanarGraph> graph = new Result<>();
        source.requestPlanarGraph("0A2L01F01", graph);
        assertEquals(401, ((DataException) graph.await().error).getCode());
    }

    @Test
    public void unknownFloorGivesServiceBodyNull() {
        Result<PlanarGraph> result = new Result<>();
        MapEngine.createDataSource(context).requestPlanarGraph("0A2L01F09", result);
        // Code 1 is asserted for a floor the service has no data for.
        assertEquals(1, ((DataException) result.await().error).getCode());
    }

    @Test
    public void cachedDataIsServedWithoutRequestUntilCleared() {
        IDataSource source = MapEngine.createDataSource(context);
        List<FloorDataModel> loaded = floors(source);
        PlanarGraph graph = graph(source, "0A2L01F01");
        // Nothing listens on port 9 of loopback: any request now fails.
        System.setProperty("midaza.service.url", "http://127.0.0.1:9");
        // A source made after the URL change still answers both requests from the shared memory
        // cache, equal to the first results.
        IDataSource other = MapEngine.createDataSource(context);
        assertEquals(loaded, floors(other));
        assertEquals(graph, graph(other, "0A2L01F01"));

        // Once the cache is cleared, the same source has to ask port 9 and fails.
        MapEngine.clearMemoryCache();
        Result<List<FloorDataModel>> result = new Result<>();
        other.requestFloorWithBuilding("0A2L01", result);
        assertNotNull(result.await().error);
    }

    @Test
    public void cutOrEmptyBodiesGiveFailures() throws Exception {
        // 100 bytes announced, 3 sent: reading the body fails.
        serve("abc", 100);
        // This source class is built directly with a key, so both sources meet the same cut body.
        IDataSource hospital = new HospitalDataSource(context, "key", new MemoryDataSourceCache());
        // Both sources go through both kinds of request, and each must report an error within the
        // 20 s wait.
        for (IDataSource source : new IDataSource[]{MapEngine.createDataSource(context), hospital}) {
            Result<List<FloorDataModel>> floors = new Result<>();
            source.requestFloorWithMap("0A2L01", floors);
            assertNotNull(floors.await().error);
            Result<PlanarGraph> graph = new Result<>();
            source.requestPlanarGraph("0A2L01F01", graph);
            assertNotNull(graph.await().error);
        }
        // A body without floors.
        serve("{\"code\":0}", null);
        Result<List<FloorDataModel>> floors = new Result<>();
        hospital.requestFloorWithMap("0A2L01", floors);
        // A well-formed body with code 0 but no floors still fails, with code 1.
        assertEquals(1, ((DataException) floors.await().error).getCode());
    }
}
