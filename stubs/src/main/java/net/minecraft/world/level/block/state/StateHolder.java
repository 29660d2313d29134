// Stand-in for the game's StateHolder (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of an owner; its siblings are the owner's other states. */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    List<S> siblings;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        // Linear scan of siblings instead of the game's precomputed neighbour table; the chosen
        // state is the same.
        for (S sibling : siblings) {
            Map<Property<?>, Comparable<?>> other = ((StateHolder<O, S>) sibling).values;
            boolean match = Objects.equals(other.get(property), value);
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (entry.getKey() != property && !Objects.equals(other.get(entry.getKey()), entry.getValue())) {
                    match = false;
                }
            }
            if (match) {
                return sibling;
            }
        }
        throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
    }

    @Override
    public String toString() {
        // Appends the raw map, unlike the game's owner[name=value,...] form.
        return owner + "" + values;
    }
}
