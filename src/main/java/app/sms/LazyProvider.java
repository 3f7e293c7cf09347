package app.sms;

import app.container.AppContainer;

import java.util.List;

public final class LazyProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;

    public LazyProvider(int kind) {
        this.kind = kind;
    }

    @Override // Function0
    public final Object invoke() {
        // Kind 0 and the default call a factory each time. Kind 1 returns a fixed value.
        switch (kind) {
            case 0:
                return (List) ListSource.factory.invoke();
            case 1: {
                // Reading the field makes sure the list source class is initialised.
                kotlin.jvm.functions.Function0 factory = ListSource.factory;
                return kotlin.collections.CollectionsKt.emptyList();
            }
            default:
                // Every kind other than 0 or 1 lands here.
                return (AppContainer) ContainerSource.factory.invoke();
        }
    }
}
