/*
 * Exposes a setter for the static SUPPLIERS map of DefaultAttributes, the table of default
 * attributes for each entity type.
 */
package dev.marrow.modulo.fabric.internal.mixin;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Allows replacing the final default attribute supplier table.
 */
@Mixin(DefaultAttributes.class)
public interface DefaultAttributesAccessor {
  /**
   * Mutable lets the accessor write the final field; Mixin supplies the body, so the
   * AssertionError is only reached if the mixin was not applied.
   */
  @Mutable
  @Accessor("SUPPLIERS")
  static void modulo$setSuppliers(Map<EntityType<? extends LivingEntity>, AttributeSupplier> value) {
    throw new AssertionError("mixin");
  }
}
