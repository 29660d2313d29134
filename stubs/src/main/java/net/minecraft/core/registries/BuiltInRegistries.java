// Stand-in for the game's BuiltInRegistries (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Lifecycle;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** The game's built-in registries, with the few vanilla entries the stand-in game has, frozen after bootstrap. */
public class BuiltInRegistries {
    private static final List<MappedRegistry<?>> ALL = new ArrayList<>();
    public static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), Lifecycle.stable());
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final MappedRegistry<Block> BLOCK = create(Registries.BLOCK, true);
    public static final MappedRegistry<Fluid> FLUID = create(Registries.FLUID, true);
    public static final MappedRegistry<Item> ITEM = create(Registries.ITEM, true);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, true);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, true);
    public static final MappedRegistry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, false);
    public static final MappedRegistry<MenuType<?>> MENU = create(Registries.MENU, false);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, false);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, false);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, false);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, false);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, false);
    public static final DataComponentInitializers DATA_COMPONENT_INITIALIZERS = new DataComponentInitializers();

    static {
        // Filling and freezing run as soon as this class loads, while in the game freezing is a
        // separate bootstrap step run later.
        bootstrap();
        for (MappedRegistry<?> registry : ALL) {
            registry.freeze();
        }
        WRITABLE_REGISTRY.freeze();
    }

    private static <T> MappedRegistry<T> create(ResourceKey<Registry<T>> key, boolean intrusive) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, Lifecycle.stable(), intrusive);
        ALL.add(registry);
        @SuppressWarnings({"unchecked", "rawtypes"})
        ResourceKey<Registry<?>> entry = (ResourceKey) ResourceKey.create((ResourceKey) WRITABLE_REGISTRY.key(), key.identifier());
        Registry.register(WRITABLE_REGISTRY, entry, registry);
        return registry;
    }

    private static <T> T register(MappedRegistry<T> registry, String name, T value) {
        return Registry.register(registry, ResourceKey.create(registry.key(), Identifier.withDefaultNamespace(name)), value);
    }

    private static void bootstrap() {
        Block air = register(BLOCK, "air", new Block(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("air"))).noCollision().noLootTable()));
        for (BlockState state : air.getStateDefinition().getPossibleStates()) {
            Block.BLOCK_STATE_REGISTRY.add(state);
            state.initCache();
        }
        register(ATTRIBUTE, "max_health", new Attribute("attribute.name.max_health", 20.0));
        register(ATTRIBUTE, "movement_speed", new Attribute("attribute.name.movement_speed", 0.7));
        register(ATTRIBUTE, "follow_range", new Attribute("attribute.name.follow_range", 32.0));
        register(ATTRIBUTE, "armor", new Attribute("attribute.name.armor", 0.0));
        register(DATA_COMPONENT_TYPE, "max_stack_size", DataComponentType.<Integer>builder().persistent(Codec.of(value -> value, tree -> (Integer) tree)).build());
        register(DATA_COMPONENT_TYPE, "max_damage", DataComponentType.<Integer>builder().persistent(Codec.of(value -> value, tree -> (Integer) tree)).build());
        // With no codec, item_name and rarity (below) are transient here, while the game persists
        // both.
        register(DATA_COMPONENT_TYPE, "item_name", DataComponentType.<Component>builder().build());
        register(DATA_COMPONENT_TYPE, "item_model", DataComponentType.<Identifier>builder().persistent(Codec.of(Identifier::toString, tree -> Identifier.parse((String) tree))).build());
        register(DATA_COMPONENT_TYPE, "rarity", DataComponentType.<net.minecraft.world.item.Rarity>builder().build());
        Item airItem = register(ITEM, "air", new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("air")))));
        airItem.builtInRegistryHolder().bindComponents(DataComponentMap.EMPTY);
        // Both tabs' display generators add nothing, so unlike the game's tabs they list no items.
        register(CREATIVE_MODE_TAB, "building_blocks", new CreativeModeTab(Component.translatable("itemGroup.buildingBlocks"), (parameters, output) -> {
        }));
        register(CREATIVE_MODE_TAB, "ingredients", new CreativeModeTab(Component.translatable("itemGroup.ingredients"), (parameters, output) -> {
        }));
    }
}
