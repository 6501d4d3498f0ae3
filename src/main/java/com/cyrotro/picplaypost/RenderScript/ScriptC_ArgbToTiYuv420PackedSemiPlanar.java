/*
 * Wraps a RenderScript program loaded from the raw resource argbtotiyuv420packedsemiplanar.
 * Callers bind allocations to the script's globals 0 and 1, pass an output width and height
 * through invokable 0, and launch kernel 1 over an allocation of U8_4 elements; binding, sizing
 * and launching are separate calls.
 */
package com.cyrotro.picplaypost.RenderScript;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_ArgbToTiYuv420PackedSemiPlanar extends ScriptC {
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Element elementU8x4;

    public ScriptC_ArgbToTiYuv420PackedSemiPlanar(RenderScript renderScript) {
        // Looks the script up by name among the app's raw resources; getIdentifier returns 0 when
        // no resource of that name exists.
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier("argbtotiyuv420packedsemiplanar", "raw", renderScript.getApplicationContext().getPackageName()));
    }

    public ScriptC_ArgbToTiYuv420PackedSemiPlanar(RenderScript renderScript, Resources resources, int resourceId) {
        super(renderScript, resources, resourceId);
        this.elementU8x4 = Element.U8_4(renderScript);
    }

    /**
     * Keeps a Java reference and binds the allocation to script global slot 0; a null allocation
     * is passed through as well.
     */
    public void setInputAllocation(Allocation allocation) {
        this.inputAllocation = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 0);
        } else {
            bindAllocation(allocation, 0);
        }
    }

    /**
     * Same as setInputAllocation, but for global slot 1.
     */
    public void setOutputAllocation(Allocation allocation) {
        this.outputAllocation = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 1);
        } else {
            bindAllocation(allocation, 1);
        }
    }

    public void runKernelDefault(Allocation allocation) {
        runKernel1(allocation, null);
    }

    public void runKernel1(Allocation allocation, Script.LaunchOptions launchOptions) {
        // Only elements compatible with U8_4, four unsigned bytes per cell, are accepted; anything
        // else throws before the launch.
        if (!allocation.getType().getElement().isCompatible(this.elementU8x4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Launches kernel slot 1 with the allocation as input and no output allocation.
        forEach(1, allocation, null, null, launchOptions);
    }

    public void setDimensions(int outWidth, int outHeight) {
        // Eight bytes hold two 32-bit ints, width first; FieldPacker carries no names, so this
        // order must match the parameters of the script's invokable 0.
        FieldPacker builder = new FieldPacker(8);
        builder.addI32(outWidth);
        builder.addI32(outHeight);
        invoke(0, builder);
    }
}
