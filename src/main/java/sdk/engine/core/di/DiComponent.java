package sdk.engine.core.di;

/**
 * The engine's dependency graph, built once per process by CommonUtil.getDiComponent.
 */
public interface DiComponent {
}
