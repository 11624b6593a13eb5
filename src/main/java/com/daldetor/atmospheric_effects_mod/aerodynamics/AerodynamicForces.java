/*
 * Turns a sub-level's motion through the air into one step of aerodynamic impulse. apply reads the
 * rigid body's velocities, or takes a caller's linear override, and rotates them into the body
 * frame. solve then zeroes force and torque, re-solves the FlowSolution when the flow direction
 * changes, and integrates panel pressure and skin friction. For directed motion it then adds wave
 * drag and lattice circulation. apply scales the result by the step, clamps it against momentum
 * and spin, applies it, and can record drag and lift for the debug overlay. Force, torque, the
 * body-frame velocities, the flow direction and centre of pressure are shared fields that each
 * solve overwrites.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.physics.Freestream;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;
import com.daldetor.atmospheric_effects_mod.physics.SurfacePressure;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Computes and applies the aerodynamic impulse for one sub-level.
 *
 * <p>Loads are evaluated in the <b>sub-level's own frame</b>, with force and torque expressed
 * about the centre of mass.
 *
 * <p>An instance is reused every physics tick to avoid allocating vectors in the physics thread,
 * but it is <b>not</b> thread-safe; keep one instance per sub-level, or guard it externally.
 */
public final class AerodynamicForces {
    /** Below this speed (m/s) the body is treated as stationary. */
    private static final double MIN_FLOW_SPEED = 0.35;
    /**
     * Linear speed (m/s) at or above which the motion counts as directed: solve then uses the wake
     * solution, wave drag and circulation. Below it, only the panel integration runs, with every
     * panel fully exposed.
     */
    private static final double MIN_DIRECTED_SPEED = 0.6;

    /** Never let one tick of impulse change more than this fraction of linear momentum. */
    private static final double MAX_MOMENTUM_FRACTION = 0.5;

    /** Spin-change allowance added on top of the proportional angular clamp. */
    private static final double MAX_SPIN_CHANGE = 0.15;

    /** Friction kept on fully shadowed panels, as a fraction of the exposed value. */
    private static final double SHADOWED_FRICTION = 0.3;

    /** World-frame linear and angular velocity as read from the rigid body. */
    private final Vector3d worldLinear = new Vector3d();
    private final Vector3d worldAngular = new Vector3d();

    /** Body-frame linear and angular velocity. */
    private final Vector3d localLinear = new Vector3d();
    private final Vector3d localAngular = new Vector3d();

    /** Unit flow direction in the body frame, valid while the motion is directed. */
    private final Vector3d flowDirection = new Vector3d();

    /** Accumulated force / torque about the centre of mass; scaled to an impulse in apply. */
    private final Vector3d force = new Vector3d();
    private final Vector3d torque = new Vector3d();

    /**
     * Load-weighted mean of the panel centres from the last panel integration, in body
     * coordinates; it is the point where the debug overlay places drag and lift.
     */
    private final Vector3d centreOfPressure = new Vector3d();

    // Scratch vectors reused every tick so the physics thread allocates nothing.
    private final Vector3d term = new Vector3d();
    private final Vector3d applicationPoint = new Vector3d();

    /**
     * Updated with the Mach number in each solve before the panel loop reads its free-stream and
     * leeward values.
     */
    private final SurfacePressure pressure = new SurfacePressure();

    public boolean apply(final ServerSubLevel subLevel,
                         final RigidBodyHandle rigidBody,
                         final HullPanels panels,
                         final FlowSolution flow,
                         final Freestream freestream,
                         final double deltaTime,
                         final AerodynamicsTuning tuning) {
        // Passing null means the linear velocity is read from the rigid body.
        return this.apply(subLevel, rigidBody, panels, flow, freestream, deltaTime, tuning, null);
    }

    /**
     * Integrates the air loads over the panels reached by the solved wake and applies them for one step.
     *
     * @return {@code true} if a non-negligible load was applied
     */
    public boolean apply(final ServerSubLevel subLevel,
                         final RigidBodyHandle rigidBody,
                         final HullPanels panels,
                         final FlowSolution flow,
                         final Freestream freestream,
                         final double deltaTime,
                         final AerodynamicsTuning tuning,
                         @Nullable final Vector3dc worldLinearOverride) {
        // A zero or negative step would give no impulse or a reversed one, so nothing is applied.
        if (deltaTime <= 0.0) {
            return false;
        }

        final MassData massData = subLevel.getMassTracker();
        // The stability clamp needs mass and inertia, so there is no load without valid mass data.
        if (massData == null || massData.isInvalid()) {
            return false;
        }

        final Vector3dc centreOfMass = massData.getCenterOfMass();
        if (centreOfMass == null) {
            return false;
        }

        // A caller-supplied world linear velocity replaces the one read from the rigid body.
        if (worldLinearOverride == null) {
            rigidBody.getLinearVelocity(this.worldLinear);
        } else {
            this.worldLinear.set(worldLinearOverride);
        }
        rigidBody.getAngularVelocity(this.worldAngular);
        // A NaN or infinite velocity would spread into the impulse, so the step is abandoned
        // before any load is computed.
        if (!isFinite(this.worldLinear) || !isFinite(this.worldAngular)) {
            return false;
        }

        final Pose3dc pose = subLevel.logicalPose();
        this.localLinear.set(this.worldLinear);
        // transformNormalInverse rotates without translating, which gives velocity vectors in the
        // same frame as the panels and the centre of mass.
        pose.transformNormalInverse(this.localLinear);
        this.localAngular.set(this.worldAngular);
        pose.transformNormalInverse(this.localAngular);

        // On false there is no load worth applying; force and torque are zero or negligible.
        if (!this.solve(panels, flow, freestream, this.localLinear, this.localAngular, centreOfMass, tuning)) {
            return false;
        }

        final double linearSpeed = this.worldLinear.length();
        final double angularSpeed = this.worldAngular.length();

        // From here on, force and torque hold impulses: for example, 200 N over a 0.05 s step
        // becomes 10 N·s. This is why clampToStability compares them with momentum.
        this.force.mul(deltaTime);
        this.torque.mul(deltaTime);

        // The last argument adds rim speed from spin: 4 m/s of linear speed with 2 rad/s on a hull
        // radius of 3 gives 10.
        this.clampToStability(
                massData,
                linearSpeed,
                angularSpeed,
                linearSpeed + angularSpeed * panels.hullRadius()
        );

        rigidBody.applyLinearAndAngularImpulse(this.force, this.torque, false);

        // The drag and lift split is recorded only when the sub-level tracks queued forces,
        // because recording allocates new vectors.
        if (subLevel.isTrackingIndividualQueuedForces()) {
            this.recordForDebugOverlay(subLevel, linearSpeed);
        }

        return true;
    }

    /**
     * Panel pressure, skin friction, wave drag and circulation lift for the given body-frame motion.
     * Populates {@link #force()} and {@link #torque()} about the reference point.
     *
     * @param localLinear the body-frame linear velocity (m/s)
     * @param localAngular the body-frame angular velocity (rad/s)
     */
    public boolean solve(final HullPanels panels,
                         final FlowSolution flow,
                         final Freestream freestream,
                         final Vector3dc localLinear,
                         final Vector3dc localAngular,
                         final Vector3dc referencePoint,
                         final AerodynamicsTuning tuning) {
        // Zeroing first means every early false return leaves force() and torque() at zero.
        this.force.zero();
        this.torque.zero();

        if (panels == null || panels.isEmpty() || !freestream.hasAtmosphere()) {
            return false;
        }

        this.localLinear.set(localLinear);
        this.localAngular.set(localAngular);

        final double linearSpeed = this.localLinear.length();
        final double angularSpeed = this.localAngular.length();
        // Rotation counts toward the threshold through rim speed. A body at rest spinning at 0.1
        // rad/s with hull radius 3 gets 0.3, which is below MIN_FLOW_SPEED, so no load is
        // computed.
        final double relativeSpeed = linearSpeed + angularSpeed * panels.hullRadius();
        if (relativeSpeed < MIN_FLOW_SPEED) {
            return false;
        }

        // Scaled density multiplies every pressure, friction and wave term below; the negated
        // comparison also rejects NaN.
        final double density = freestream.density() / tuning.blockMassKilograms() * tuning.densityScale();
        if (!(density > 0.0)) {
            return false;
        }

        final boolean directedWake = linearSpeed >= MIN_DIRECTED_SPEED;
        // Mach uses the relative speed, so spin alone can push the pressure model toward
        // compressible values.
        final double machNumber = relativeSpeed / freestream.speedOfSound();
        if (directedWake) {
            this.flowDirection.set(this.localLinear).div(linearSpeed);
            // The wake is solved again only when the flow reports that the new direction does not
            // match its cached one, so steady flight reuses the earlier solution.
            if (!flow.matches(this.flowDirection.x, this.flowDirection.y, this.flowDirection.z)) {
                flow.update(panels, this.flowDirection, GasDynamics.wakeSpread(machNumber), machNumber);
            }
        } else {
            // Dropping the cached wake forces a fresh solve on the next directed step.
            flow.invalidate();
        }
        this.pressure.update(machNumber);

        final double basePressureCoefficient = baseCoefficient(machNumber, tuning.basePressureCoefficient());
        // Without a wake, the hull diameter stands in for flow length. The Reynolds call also
        // clamps the length to at least 0.5.
        final double flowLength = directedWake ? flow.flowLength() : 2.0 * panels.hullRadius();
        final double reynolds = GasDynamics.reynolds(
                freestream.density(),
                relativeSpeed,
                Math.max(0.5, flowLength),
                freestream.temperature()
        );
        final double skinCoefficient = GasDynamics.skinFrictionCoefficient(reynolds, machNumber) * tuning.frictionScale();

        // The ledger is read once and reset so that each solve reports only its own components.
        LoadBreakdown ledger = breakdown;
        if (ledger != null) {
            ledger.reset();
        }

        this.integratePanels(
                panels,
                directedWake ? flow.exposed() : null,
                referencePoint,
                density,
                basePressureCoefficient,
                skinCoefficient
        );

        // Wave drag and circulation need flowDirection and a solved wake, so they run only for
        // directed motion.
        if (directedWake) {
            // Dynamic pressure here uses linear speed only, not the spin-inclusive relative speed.
            final double dynamicPressure = 0.5 * density * linearSpeed * linearSpeed;

            if (ledger == null) {
                this.addWaveDrag(flow, referencePoint, dynamicPressure, machNumber, tuning);
                this.addCirculation(flow, referencePoint, density, linearSpeed, machNumber, tuning);
            } else {
                // Force and torque are copied before each stage so the difference gives that
                // stage's share. Without a ledger this copying is skipped.
                stageForce.set(this.force);
                stageTorque.set(this.torque);
                this.addWaveDrag(flow, referencePoint, dynamicPressure, machNumber, tuning);
                ledger.waveForce.set(this.force).sub(stageForce);
                ledger.waveTorque.set(this.torque).sub(stageTorque);

                stageForce.set(this.force);
                stageTorque.set(this.torque);
                this.addCirculation(flow, referencePoint, density, linearSpeed, machNumber, tuning);
                ledger.circulationForce.set(this.force).sub(stageForce);
                ledger.circulationTorque.set(this.torque).sub(stageTorque);

                ledger.latticePanels = flow.lattice().panelCount();
                ledger.solvedCirculation = flow.latticeCirculation();
                ledger.singularSheets = flow.latticeSingularSheets();
            }
        }

        // The squared threshold of 1e-16 means a force or torque magnitude of 1e-8.
        return this.force.lengthSquared() >= 1.0e-16 || this.torque.lengthSquared() >= 1.0e-16;
    }

    /**
     * Returns the live field. After apply it holds the clamped impulse rather than the force, and
     * the next call overwrites it.
     */
    public Vector3dc force() {
        return this.force;
    }

    public Vector3dc torque() {
        return this.torque;
    }

    public Vector3dc localVelocity() {
        return this.localLinear;
    }

    public Vector3dc localAngularVelocity() {
        return this.localAngular;
    }

    /** Arms or disarms the advisory component ledger. */
    public void recordInto(@Nullable final LoadBreakdown breakdown) {
        // When armed, each solve fills the breakdown; pass null to stop recording.
        this.breakdown = breakdown;
    }

    /**
     * Sums panel pressure and tangential skin friction, weighted by optional exposure, and tracks the
     * centre of pressure.
     */
    private void integratePanels(final HullPanels panels,
                                 final float @Nullable [] shading,
                                 final Vector3dc centreOfMass,
                                 final double density,
                                 final double basePressureCoefficient,
                                 final double skinCoefficient) {
        this.centreOfPressure.zero();
        double totalLoad = 0.0;
        double exposureSum = 0.0;

        final LoadBreakdown breakdown = this.breakdown;
        int panelCount = 0;

        final byte[] direction = panels.direction();
        final float[] panelArea = panels.area();
        final float[] slope = panels.slope();
        final double[] cx = panels.centreX();
        final double[] cy = panels.centreY();
        final double[] cz = panels.centreZ();
        final int panelTotal = panels.count();

        // Each panel stores a face index into the shared normal tables rather than its own normal.
        for (int p = 0; p < panelTotal; p++) {
            final int face = direction[p];
            final double nx = HullPanels.NORMAL_X[face];
            final double ny = HullPanels.NORMAL_Y[face];
            final double nz = HullPanels.NORMAL_Z[face];

            // Lever arm from the reference point to the panel centre, used for both the surface
            // velocity and the torque.
            final double rx = cx[p] - centreOfMass.x();
            final double ry = cy[p] - centreOfMass.y();
            final double rz = cz[p] - centreOfMass.z();

            // The panel's velocity is linear plus ω×r. For example, ω=(0,0,1) and r=(2,0,0) with
            // no linear motion give v=(0,2,0).
            final double vx = this.localLinear.x + this.localAngular.y * rz - this.localAngular.z * ry;
            final double vy = this.localLinear.y + this.localAngular.z * rx - this.localAngular.x * rz;
            final double vz = this.localLinear.z + this.localAngular.x * ry - this.localAngular.y * rx;
            final double speedSq = vx * vx + vy * vy + vz * vz;
            // Panels moving slower than 1e-4 m/s are skipped, which also avoids dividing by zero
            // in the cosine.
            if (speedSq < 1.0e-8) {
                continue;
            }

            final double speed = Math.sqrt(speedSq);
            final double vn = nx * vx + ny * vy + nz * vz;
            // The cosine is positive when the panel normal points along its own motion, which is
            // the windward case below.
            final double cosine = vn / speed;

            // Fraction of the panel reached by the undisturbed flow; 1 when no wake solution is used.
            final double reach = shading == null ? 1.0 : shading[p];

            // On windward panels the panel's reach weights the mix, so wake shading changes the
            // result. Leeward panels use the pressure model's leewardAuthority instead, whatever
            // their shading.
            final double freePressure = this.pressure.freeStream(cosine);
            final double cp;
            if (cosine > 0.0) {
                cp = GasDynamics.mix(basePressureCoefficient * cosine * cosine, freePressure, reach);
            } else {
                cp = GasDynamics.mix(
                        basePressureCoefficient * cosine * cosine,
                        freePressure,
                        this.pressure.leewardAuthority()
                );
            }
            final double facing = slope[p];

            // Dynamic pressure uses the panel's own speed, so the tips of a spinning hull load
            // harder than its middle.
            final double q = 0.5 * density * speedSq;
            final double magnitude = cp * facing * q * panelArea[p];

            // Pressure acts along the negative panel normal, scaled by the coefficient, slope,
            // dynamic pressure and area.
            double fx = -nx * magnitude;
            double fy = -ny * magnitude;
            double fz = -nz * magnitude;

            // Skin friction from the tangential flow component.
            double frictionOnlyX = 0.0;
            double frictionOnlyY = 0.0;
            double frictionOnlyZ = 0.0;
            if (skinCoefficient > 0.0) {
                // Tangential velocity is v − n(v·n).
                final double tx = vx - nx * vn;
                final double ty = vy - ny * vn;
                final double tz = vz - nz * vn;
                final double tangentSq = tx * tx + ty * ty + tz * tz;
                if (tangentSq > 1.0e-8) {
                    final double tangentSpeed = Math.sqrt(tangentSq);
                    // Shadowed panels keep part of their friction.
                    final double sheared = SHADOWED_FRICTION + (1.0 - SHADOWED_FRICTION) * reach;
                    // Wetted area grows as the slope shrinks, down to a floor of 0.15: slope 0.25
                    // doubles the area, and slope 0.04 is treated as 0.15.
                    final double wetted = panelArea[p] / Math.sqrt(Math.max(0.15, facing));
                    // Dividing by tangentSpeed turns −t into a unit direction, so the shear
                    // magnitude is Cf·sheared·½ρ|t|²·wetted, acting against the tangential motion.
                    final double shear = skinCoefficient * sheared * 0.5 * density * tangentSq * wetted / tangentSpeed;
                    frictionOnlyX = -tx * shear;
                    frictionOnlyY = -ty * shear;
                    frictionOnlyZ = -tz * shear;
                    fx += frictionOnlyX;
                    fy += frictionOnlyY;
                    fz += frictionOnlyZ;
                }
            }

            this.force.add(fx, fy, fz);
            // Torque is r×f about the reference point.
            this.torque.add(ry * fz - rz * fy, rz * fx - rx * fz, rx * fy - ry * fx);

            if (breakdown != null) {
                // Removing the friction terms leaves the pressure share for the ledger.
                final double pressureX = fx - frictionOnlyX;
                final double pressureY = fy - frictionOnlyY;
                final double pressureZ = fz - frictionOnlyZ;
                breakdown.pressureForce.add(pressureX, pressureY, pressureZ);
                breakdown.pressureTorque.add(ry * pressureZ - rz * pressureY, rz * pressureX - rx * pressureZ, rx * pressureY - ry * pressureX);
                breakdown.frictionForce.add(frictionOnlyX, frictionOnlyY, frictionOnlyZ);
                breakdown.frictionTorque.add(ry * frictionOnlyZ - rz * frictionOnlyY, rz * frictionOnlyX - rx * frictionOnlyZ, rx * frictionOnlyY - ry * frictionOnlyX);
                exposureSum += reach;
                panelCount++;
            }

            // Each panel's load weights its centre. Loads of 1 at x=0 and 3 at x=4 give a centre
            // of pressure at x=3.
            final double load = Math.sqrt(fx * fx + fy * fy + fz * fz);
            totalLoad += load;
            this.centreOfPressure.add(cx[p] * load, cy[p] * load, cz[p] * load);
        }

        // With almost no load, the reference point is used instead of dividing by a near-zero
        // total.
        if (totalLoad > 1.0e-9) {
            this.centreOfPressure.div(totalLoad);
        } else {
            this.centreOfPressure.set(centreOfMass);
        }

        if (breakdown != null) {
            breakdown.panelCount = panelCount;
            // The mean counts only panels that were not skipped for low speed, and it is 0 when
            // none remain.
            breakdown.meanExposure = panelCount > 0 ? exposureSum / panelCount : 0.0;
        }
    }

    /**
     * Wave drag opposing the motion, rising through the transonic range and applied at the flow's
     * wave-drag station.
     */
    private void addWaveDrag(final FlowSolution flow,
                             final Vector3dc centreOfMass,
                             final double dynamicPressure,
                             final double machNumber,
                             final AerodynamicsTuning tuning) {
        final double waveArea = flow.waveDragArea() * tuning.waveDragScale();
        // No wave-drag area or no dynamic pressure means there is nothing to add.
        if (waveArea <= 0.0 || dynamicPressure <= 0.0) {
            return;
        }

        // The rise weight comes from GasDynamics.smoothstep between Mach 0.78 and 1.1; nothing is
        // added while it is zero or below.
        final double rise = GasDynamics.smoothstep(0.78, 1.1, machNumber);
        if (rise <= 0.0) {
            return;
        }

        // Eases off above Mach 1.2.
        final double relief = machNumber <= 1.2 ? 1.0 : Math.pow(1.2 / machNumber, 0.35);
        final double magnitude = waveArea * dynamicPressure * rise * relief;

        // The drag opposes the flow direction and acts at the point found by moving
        // waveDragStation along the flow from the flow origin.
        this.term.set(this.flowDirection).mul(-magnitude);
        this.applicationPoint.set(flow.origin()).fma(flow.waveDragStation(), this.flowDirection);
        this.addAt(centreOfMass, this.applicationPoint, this.term);
    }

    private void addCirculation(final FlowSolution flow,
                                final Vector3dc centreOfMass,
                                final double density,
                                final double linearSpeed,
                                final double machNumber,
                                final AerodynamicsTuning tuning) {
        // Circulation fades out between Mach 0.95 and 1.6.
        final double subsonicFactor = 1.0 - GasDynamics.smoothstep(0.95, 1.6, machNumber);
        final double circulationScale = tuning.potentialLiftScale() * subsonicFactor;
        // The scale is recorded even when it is too small to apply.
        if (this.breakdown != null) {
            this.breakdown.circulationScale = circulationScale;
        }
        if (circulationScale <= 1.0e-4) {
            return;
        }

        // The lattice adds its lift straight into force and torque about the reference point.
        flow.lattice().accumulate(
                this.localLinear,
                this.localAngular,
                centreOfMass,
                density,
                circulationScale,
                linearSpeed,
                this.force,
                this.torque
        );
    }

    /**
     * Adds a force v applied at a point, together with its moment r×v about the reference point.
     */
    private void addAt(final Vector3dc centreOfMass, final Vector3dc at, final Vector3dc v) {
        this.force.add(v);
        final double rx = at.x() - centreOfMass.x();
        final double ry = at.y() - centreOfMass.y();
        final double rz = at.z() - centreOfMass.z();
        this.torque.add(ry * v.z() - rz * v.y(), rz * v.x() - rx * v.z(), rx * v.y() - ry * v.x());
    }

    /**
     * Base (suction) pressure coefficient on the wake side, capped by the vacuum limit 2/(γM²)
     * with γ = 1.4.
     */
    private static double baseCoefficient(final double machNumber, final double subsonic) {
        // Example: at Mach 2, 2/(1.4·4) ≈ 0.357, so a subsonic value of 0.5 is capped and −0.357
        // is returned. The 0.001 floor avoids dividing by zero at rest, where the subsonic value
        // wins.
        final double momentum = 2.0 / (GasDynamics.GAMMA * Math.max(0.001, machNumber * machNumber));
        return -Math.min(subsonic, momentum);
    }

    /**
     * Snapshots that let the ledger separate the wave-drag and circulation shares.
     */
    private final Vector3d stageForce = new Vector3d();
    private final Vector3d stageTorque = new Vector3d();

    /**
     * Holds the inverse inertia applied to the angular impulse, which is the resulting change in
     * angular velocity.
     */
    private final Vector3d spinChange = new Vector3d();

    /**
     * Null unless recordInto has armed it.
     */
    @Nullable
    private LoadBreakdown breakdown;

    private void clampToStability(final MassData massData, final double linearSpeed, final double angularSpeed, final double speed) {
        final double mass = massData.getMass();
        if (mass > 0.0) {
            // The cap is 0.5·mass·max(linear speed, speed/4). With mass 100, linear speed 4 and
            // speed 10, it is 200, so an impulse of 300 is scaled by 2/3. At zero speed the cap is
            // 0 and the impulse is removed.
            final double maximum = MAX_MOMENTUM_FRACTION * mass * Math.max(linearSpeed, speed * 0.25);
            final double forceSize = this.force.length();
            if (forceSize > maximum && forceSize > 0.0) {
                this.force.mul(maximum / forceSize);
            }
        }

        final Matrix3dc inverseInertia = massData.getInverseInertiaTensor();
        if (inverseInertia == null) {
            return;
        }
        // With no inverse inertia only the linear clamp applies. Otherwise the torque impulse is
        // mapped in place onto the spin change it would cause.
        inverseInertia.transform(this.spinChange.set(this.torque));
        final double spinChange = this.spinChange.length();
        // A body spinning at 1 rad/s may change its spin by 0.65 rad/s in one step, and a
        // non-spinning body by 0.15.
        final double maximumSpin = 0.5 * angularSpeed + MAX_SPIN_CHANGE;
        if (spinChange > maximumSpin && spinChange > 0.0) {
            this.torque.mul(maximumSpin / spinChange);
        }
    }

    // Scratch space for the debug overlay.
    private final Vector3d dragDirection = new Vector3d();
    private final Vector3d liftDirection = new Vector3d();

    private void recordForDebugOverlay(final ServerSubLevel subLevel, final double linearSpeed) {
        // Below 1e-3 m/s the velocity direction is too poorly defined to normalise.
        if (linearSpeed < 1.0e-3) {
            return;
        }

        // The clamped impulse is split into its part along the body-frame velocity, which is drag,
        // and the remainder, which is lift.
        this.dragDirection.set(this.localLinear).normalize();
        final double alongFlow = this.force.dot(this.dragDirection);

        this.liftDirection.set(this.force).fma(-alongFlow, this.dragDirection);

        // The same scratch vector now holds the along-flow component itself.
        this.dragDirection.mul(alongFlow);

        record(subLevel, SableForceGroups.drag(), this.centreOfPressure, this.dragDirection);
        // Lift is recorded only when the perpendicular part is not negligible.
        if (this.liftDirection.lengthSquared() > 1.0e-8) {
            record(subLevel, SableForceGroups.lift(), this.centreOfPressure, this.liftDirection);
        }
    }

    private static void record(final ServerSubLevel subLevel,
                               @Nullable final ForceGroup group,
                               final Vector3dc at,
                               final Vector3dc force) {
        // If the group lookup gives null, nothing is recorded.
        if (group == null) {
            return;
        }

        // Fresh vectors are passed, so later reuse of the scratch vectors cannot change what was
        // recorded.
        subLevel.getOrCreateQueuedForceGroup(group).recordPointForce(
                new Vector3d(at),
                new Vector3d(force)
        );
    }

    /**
     * Rejects NaN or infinity in any component.
     */
    private static boolean isFinite(final Vector3d vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
