/*
 * Wraps the RenderScript program in the raw resource nv12scaler. It exposes four allocation
 * globals in slots 0 to 3, four kernels numbered 1 to 4, and invokable 0, which receives eight
 * scale parameters. Each setter keeps the allocation in a field and binds it to its slot. Every
 * kernel launch first checks that the allocation has U8 elements, then passes it in the output
 * position with no input allocation.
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

public class ScriptC_NV12Scaler extends ScriptC {
    private Allocation allocationSlot0;
    private Allocation allocationSlot1;
    private Allocation allocationSlot2;
    private Allocation allocationSlot3;
    private Element elementU8;

    public ScriptC_NV12Scaler(RenderScript renderScript) {
        // Looks the script up by name among the app's raw resources; getIdentifier returns 0 when
        // no resource of that name exists.
        this(renderScript, renderScript.getApplicationContext().getResources(), renderScript.getApplicationContext().getResources().getIdentifier("nv12scaler", "raw", renderScript.getApplicationContext().getPackageName()));
    }

    public ScriptC_NV12Scaler(RenderScript renderScript, Resources resources, int resourceId) {
        super(renderScript, resources, resourceId);
        this.elementU8 = Element.U8(renderScript);
    }

    /**
     * Stores the allocation and binds it to global slot 0, null included; the other three setters
     * differ only in the slot number.
     */
    public void setAllocationSlot0(Allocation allocation) {
        this.allocationSlot0 = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 0);
        } else {
            bindAllocation(allocation, 0);
        }
    }

    public void setAllocationSlot1(Allocation allocation) {
        this.allocationSlot1 = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 1);
        } else {
            bindAllocation(allocation, 1);
        }
    }

    public void setAllocationSlot2(Allocation allocation) {
        this.allocationSlot2 = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 2);
        } else {
            bindAllocation(allocation, 2);
        }
    }

    public void setAllocationSlot3(Allocation allocation) {
        this.allocationSlot3 = allocation;
        if (allocation == null) {
            bindAllocation((Allocation) null, 3);
        } else {
            bindAllocation(allocation, 3);
        }
    }

    /**
     * Rejects any allocation whose element is not compatible with single unsigned bytes;
     * runKernel2 to runKernel4 repeat this check for their own kernel numbers.
     */
    public void runKernel1(Allocation ain, Script.LaunchOptions launchOptions) {
        if (!ain.getType().getElement().isCompatible(this.elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // In Script.forEach the second argument is the input and the third the output, so ain is
        // launched as the kernel's output with no input allocation.
        forEach(1, (Allocation) null, ain, null, launchOptions);
    }

    public void runKernel2(Allocation ain, Script.LaunchOptions launchOptions) {
        if (!ain.getType().getElement().isCompatible(this.elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        forEach(2, (Allocation) null, ain, null, launchOptions);
    }

    public void runKernel3(Allocation ain, Script.LaunchOptions launchOptions) {
        if (!ain.getType().getElement().isCompatible(this.elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        forEach(3, (Allocation) null, ain, null, launchOptions);
    }

    public void runKernel4(Allocation ain, Script.LaunchOptions launchOptions) {
        if (!ain.getType().getElement().isCompatible(this.elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        forEach(4, (Allocation) null, ain, null, launchOptions);
    }

    /**
     * Packs the eight ints into 32 bytes in parameter order and hands them to invokable 0.
     * FieldPacker carries no names, so reordering these calls would silently swap values on the
     * script side.
     */
    public void setScaleParams(int cropWidth, int cropHeight, int inWidth,
                               int outWidth, int outHeight,
                               int xRatio, int yRatio, int bordered) {
        FieldPacker builder = new FieldPacker(32);
        builder.addI32(cropWidth);
        builder.addI32(cropHeight);
        builder.addI32(inWidth);
        builder.addI32(outWidth);
        builder.addI32(outHeight);
        builder.addI32(xRatio);
        builder.addI32(yRatio);
        builder.addI32(bordered);
        invoke(0, builder);
    }
}
