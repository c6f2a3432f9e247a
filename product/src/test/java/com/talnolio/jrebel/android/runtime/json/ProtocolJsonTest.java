package com.talnolio.jrebel.android.runtime.json;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.android.JsonCodec;
import com.talnolio.jrebel.android.runtime.json.timeline.RemoteTimelineFactory;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import org.junit.jupiter.api.Test;

class ProtocolJsonTest {

  @Test
  void agentReloadResultWithItsTimelineIsReadAndMergedOnTheServiceClock() {
    Timeline agent = new Timeline();
    Task reload = agent.addWorker("agent").addTask("reload", 100);
    reload.finish(300);
    ReloadResult result = new ReloadResult();
    result.message = "ok";
    result.classes = new ReloadSubResult();
    result.classes.reloadedCount = 2;
    result.timeline = RemoteTimelineFactory.newTimeline(agent, reload);

    ReloadResult read = JsonCodec.fromJson(JsonCodec.toJson(result), ReloadResult.class);
    assertEquals("ok", read.getMessage());
    assertEquals(2, read.classes.reloadedCount);
    assertEquals(200L, read.timeline.timeline.getTotal());

    // the agent's clock is moved so that its reload sits in the middle of the service's upload
    Timeline service = new Timeline();
    Task upload = service.addWorker("service").addTask("upload", 1000);
    upload.finish(1400);
    service.merge(read.timeline, upload);
    assertEquals(400L, service.getTotal());
  }

  @Test
  void loadResultAddsUpTimesThatMayBeMissing() {
    LoadResult first = JsonCodec.fromJson("{\"trimTime\":5,\"otherTime\":1}", LoadResult.class);
    LoadResult second = JsonCodec.fromJson("{\"optimizeTime\":7,\"otherTime\":2}", LoadResult.class);
    first.add(second);
    assertEquals(15, first.getTotal());
  }
}
