package com.daldetor.atmospheric_effects_mod.client.render;

import com.daldetor.atmospheric_effects_mod.client.hull.HullMesh;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/** Maps hull-local points and directions into camera-relative world space for one
 *  frame's pose. The pose is reduced in double precision to small float values: a
 *  rotation matrix, the rotation point relative to the hull origin, a per-axis scale
 *  and the camera-relative sub-level position. */
public final class CraftTransform {

    /**
     * Scratch state that is overwritten by every set() call; each craft owns its own instance.
     */
    private final Quaternionf orientation = new Quaternionf();
    private final Matrix3f rotation = new Matrix3f();
    /** Rotation point relative to the hull origin. */
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    /** Per-axis sub-level scale applied about the rotation point. */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float scaleZ = 1f;
    private float offsetX;
    private float offsetY;
    private float offsetZ;

    /** Precomputes the transform for the given hull under the given pose and camera. */
    public void set(final HullMesh mesh, final Pose3dc pose, final double cameraX, final double cameraY, final double cameraZ) {
        // The quaternion is narrowed to float once, and the matrix is built once per set() rather
        // than per point.
        this.orientation.set((float) pose.orientation().x(), (float) pose.orientation().y(),
                (float) pose.orientation().z(), (float) pose.orientation().w());
        this.rotation.set(this.orientation);
        final Vector3dc position = pose.position();
        final Vector3dc rotationPoint = pose.rotationPoint();
        final Vector3dc scale = pose.scale();
        // Subtracted in double before narrowing, so large world coordinates reduce to a small,
        // precise float.
        this.pivotX = (float) (rotationPoint.x() - mesh.originX());
        this.pivotY = (float) (rotationPoint.y() - mesh.originY());
        this.pivotZ = (float) (rotationPoint.z() - mesh.originZ());
        this.scaleX = (float) scale.x();
        this.scaleY = (float) scale.y();
        this.scaleZ = (float) scale.z();
        // Camera-relative in double first; floats near the camera keep sub-block precision.
        this.offsetX = (float) (position.x() - cameraX);
        this.offsetY = (float) (position.y() - cameraY);
        this.offsetZ = (float) (position.z() - cameraZ);
    }

    /** Transforms a hull-local point: rotation * (((x,y,z) - pivot) * scale) + offset. */
    public void position(final float x, final float y, final float z, final Vector3f out) {
        // Example: identity rotation, scale 1, pivot (2,0,0), offset (10,0,0) maps the point
        // (3,0,0) to (11,0,0).
        final float lx = (x - this.pivotX) * this.scaleX;
        final float ly = (y - this.pivotY) * this.scaleY;
        final float lz = (z - this.pivotZ) * this.scaleZ;
        // JOML fields are column-first (m10 is column 1, row 0), so each component is one row of
        // rotation times (lx, ly, lz).
        out.set(
            this.offsetX + this.rotation.m00 * lx + this.rotation.m10 * ly + this.rotation.m20 * lz,
            this.offsetY + this.rotation.m01 * lx + this.rotation.m11 * ly + this.rotation.m21 * lz,
            this.offsetZ + this.rotation.m02 * lx + this.rotation.m12 * ly + this.rotation.m22 * lz);
    }

    /** Rotates a hull-local direction; neither scale nor offset is applied. */
    public void direction(final float x, final float y, final float z, final Vector3f out) {
        out.set(
            this.rotation.m00 * x + this.rotation.m10 * y + this.rotation.m20 * z,
            this.rotation.m01 * x + this.rotation.m11 * y + this.rotation.m21 * z,
            this.rotation.m02 * x + this.rotation.m12 * y + this.rotation.m22 * z);
    }

    /**
     * Returns the live matrix, which changes on the next set().
     */
    public Matrix3f rotation() {
        return this.rotation;
    }

    /**
     * Returns the live quaternion, which changes on the next set().
     */
    public Quaternionf orientation() {
        return this.orientation;
    }
}
