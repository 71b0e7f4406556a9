/*
 * Wraps each Firebase component from a registrar so that building its instance runs inside a trace
 * section named after the component. processRegistrar rebuilds the component list with a
 * replacement factory that calls createTraced, which in turn runs the component's own factory.
 */
package components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar componentRegistrar) {
    var result = new ArrayList<Component<?>>();
    for (Component component : componentRegistrar.getComponents()) {
      var traceName = component.getName();
      // A component with no name keeps its original factory, because there is no label for a trace
      // section.
      result.add(
          traceName == null
              ? component
              : component.withFactory(container -> createTraced(traceName, component, container)));
    }
    return result;
  }

  private static Object createTraced(
      String traceName, Component<?> component, ComponentContainer componentFactory) {
    try {
      TraceSections.beginTrace(traceName);
      return component.getFactory().create(componentFactory);
    } finally {
      TraceSections.endTrace();
    }
  }
}
