package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.utilities.List;

/**
 * Base of the primitives a schedule point or a scene carries: the primitive type and its bytes.
 */
public abstract class Primitive {

    public abstract M.PrimitiveType primitiveType();

    public abstract List<Byte> getData();
}
