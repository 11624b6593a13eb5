/*
 * On the client only, at client setup, hands the config a listener that forwards each mesh-detail
 * budget to the shared hull mesh cache as its vertex budget.
 */
package com.daldetor.atmospheric_effects_mod.client;

import com.daldetor.atmospheric_effects_mod.AtmosphericClientConfig;
import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshCache;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID, value = Dist.CLIENT)
public final class AtmosphericClient {

    private AtmosphericClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The lambda calls getInstance on every budget change instead of capturing the cache once,
        // so each change goes to the instance current at that moment.
        AtmosphericClientConfig.setMeshDetailListener(budget -> HullMeshCache.getInstance().setVertexBudget(budget));
    }
}
