/*
 * Declares two data attachment types in the "objanim" namespace and binds their deferred register
 * to the mod event bus. The holders resolve only after register has run and registration has
 * fired.
 */
package com.draritix.objanim.common;

import com.draritix.objanim.common.sculpt.FragmentAutoCompactState;
import com.draritix.objanim.common.sculpt.PendingFragmentDeliveryLedger;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Data attachments for fragment auto-compacting and pending fragment deliveries.
 * Both are serializable and copied on death.
 */
public final class ModAttachments {

    /**
     * Private constructor blocks instantiation, since every member is static.
     */
    private ModAttachments() {
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "objanim");

    /**
     * The supplier builds the type lazily at registration time, and each holder starts from a new
     * FragmentAutoCompactState.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<FragmentAutoCompactState>> FRAGMENT_AUTO_COMPACT =
            ATTACHMENTS.register("fragment_auto_compact",
                    () -> AttachmentType.serializable(FragmentAutoCompactState::new)
                            .copyOnDeath()
                            .build());
    /**
     * Built like the auto-compact entry, with an empty PendingFragmentDeliveryLedger as the
     * default.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PendingFragmentDeliveryLedger>> PENDING_FRAGMENT_DELIVERY =
            ATTACHMENTS.register("pending_fragment_delivery",
                    () -> AttachmentType.serializable(PendingFragmentDeliveryLedger::new)
                            .copyOnDeath()
                            .build());

    public static void register(IEventBus modBus) {
        // Without this call the register never hooks into registration, so neither holder
        // resolves.
        ATTACHMENTS.register(modBus);
    }
}
