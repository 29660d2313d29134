// Stand-in for the game's AttributeSupplier (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> instances;

    AttributeSupplier(Map<Holder<Attribute>, Double> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = instances.get(attribute);
        if (value == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return value;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> builder = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            builder.put(attribute, baseValue);
            return this;
        }

        /**
         * This stub lets add run again after build, whereas the game's builder throws once build
         * has frozen its instances.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(builder);
        }
    }
}
