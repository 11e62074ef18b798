package com.c2.comm.model;

import androidx.annotation.Nullable;

import com.c2.comm.M;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.List;

import java.util.UUID;

/**
 * A named set of schedules kept as a preset; copies keep the id, which tells templates apart.
 */
public class Template {
    public String id = UUID.randomUUID().toString();
    public String name = "";
    public List<Schedule> schedules = new List<>();

    /**
     * The block schedule of this template for a pump of the primitive type, or null.
     */
    @Nullable
    public BlockSchedule pumpSchedule(M.PrimitiveType primitiveType) {
        Schedule schedule = schedules.find(s -> s instanceof BlockSchedule && s.primitiveType == primitiveType);
        return (BlockSchedule) schedule;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Template && id.equals(((Template) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
