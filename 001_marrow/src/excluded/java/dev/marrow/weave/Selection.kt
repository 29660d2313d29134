package dev.marrow.weave

/**
 * A MicroMeta selection.
 * 储存着有关先前 MicroMeta 选择的关键信息。
 *
 * @param parent 父级对象。
 * @param selected 已选中的元素，可为 `null`。
 * @param ordinal 序号，默认 `-1`。
 */
class Selection<T, E>
@PublishedApi
internal constructor(
    @JvmField val parent: Any,
    @JvmField val selected: Any? = null,
    @JvmField val ordinal: Int = -1,
) {

    /**
     * @return 一个 [NodeWeaver] 用于绑定具体实现。
     */
    val weave: dev.marrow.weave.NodeWeaver<T, E>
        /**
         * Each read builds a new NodeWeaver; nothing is cached.
         */
        inline get() = NodeWeaver(this)

    /**
     * @return 一个 [NodeInjector] 用于注入具体实现。
     */
    val inject: NodeInjector<T, E>
        inline get() = NodeInjector(this)
}
