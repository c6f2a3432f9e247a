/*
 * Accumulates load timings. The trim and optimize times are nullable Longs, while other time is a
 * plain long. getTotal sums all three through ClassNameMapper.sum.
 */
package com.talnolio.jrebel.android.runtime.json;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.runtime.json.timeline.RemoteTimeline;

public class LoadResult {
   public Long trimTime;
   public Long optimizeTime;
   public long otherTime;
   public RemoteTimeline timeline;

   public long getTotal() {
      return ClassNameMapper.sum(new Long[]{trimTime, optimizeTime, Long.valueOf(otherTime)});
   }

   /**
    * Merges only the three times, field by field; the timeline of that is not carried over.
    */
   public void add(LoadResult that) {
      this.trimTime = ClassNameMapper.sum(new Long[]{this.trimTime, that.trimTime});
      this.optimizeTime = ClassNameMapper.sum(new Long[]{this.optimizeTime, that.optimizeTime});
      this.otherTime += that.otherTime;
   }
}
