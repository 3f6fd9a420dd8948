package handler;

/**
 * The player's debug buffer graph, created when the debug settings enable the graph.
 */
public class BufferGraph {
}
