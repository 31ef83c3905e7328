/*
 * Reads every static Icon field of JavaUltimateIcons and its nested classes by reflection, then
 * checks how many there are, that none is null, and that an icon with two paths reports its new-UI
 * path.
 */
package icons

import java.lang.reflect.Modifier
import javax.swing.Icon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class JavaUltimateIconsTest {
    /**
     * Recurses depth-first, so the list holds the holder, then each nested class at any depth.
     */
    private fun withNested(holder: Class<*>): List<Class<*>> = listOf(holder) + holder.declaredClasses.flatMap { withNested(it) }

    @Test
    fun `every icon loads and two-path icons show the new-UI resource`() {
        val icons = withNested(JavaUltimateIcons::class.java).flatMap { holder ->
            holder.fields.filter { Modifier.isStatic(it.modifiers) && it.type == Icon::class.java }.map { it.name to it.get(null) }
        }
        assertEquals(85, icons.size)
        icons.forEach { (name, icon) -> assertNotNull(icon, name) }

        // IconManager's icons return their loaded path from toString, and the two-path load
        // returns the expUIPath icon.
        assertEquals("icons/cdi/newui/bean@14x14.svg", JavaUltimateIcons.Cdi.Gutter.Bean.toString())
    }
}
