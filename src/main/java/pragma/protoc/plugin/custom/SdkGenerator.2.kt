package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos
import java.util.Locale

const val noCodegenServicesArgPrefix = "--noCodegenServices="
const val playerDataProtoFilesArgPrefix = "--playerDataProtoFiles="

fun namespaceFromPackage(file: DescriptorProtos.FileDescriptorProto): String {
	val lastPart = file.`package`.substring(file.`package`.lastIndexOf(".") + 1).lowercase(Locale.ROOT)
	return when (lastPart) {
		"pragma" -> ""
		else -> lastPart.replaceFirstChar { it.uppercase(Locale.ROOT) }
	}
}

fun backendNamespaceLegacyThisFunctionIsNotCorrect(filename: String): String {
	return filename.substringAfterLast("/")
		.replaceFirstChar { it.uppercase(Locale.ROOT) }
		.removeSuffix(".proto")
}

fun protoFullyQualifiedName(file: DescriptorProtos.FileDescriptorProto, name: String): String {
	val packageName = if (file.options.hasJavaPackage()) file.options.javaPackage else file.`package`
	val packageJoiner = if (packageName.isNotEmpty()) "." else ""
	val outerClassName = if (file.options.javaMultipleFiles) {
		""
	} else {
		if (file.options.hasJavaOuterClassname()) {
			file.options.javaOuterClassname
		} else {
			// Derive the outer class name from the file name, avoiding clashes with top-level types
			val outerClassName = file.name.substringAfterLast('/').removeSuffix(".proto")
				.split('_').map { word -> word.replaceFirstChar { it.uppercase(Locale.ROOT) } }
				.joinToString("") { it }
			// A top-level message or enum with the same name would clash. So "my_file.proto"
			// declaring message MyFile gets outer class MyFileOuterClass.
			if (file.messageTypeList.map(DescriptorProtos.DescriptorProto::getName).plus(file.enumTypeList.map(DescriptorProtos.EnumDescriptorProto::getName)).any {
					it == outerClassName
				}) {
				"${outerClassName}OuterClass"
			} else {
				outerClassName
			}
		}
	}
	// "$" separates the outer class in the Java binary name, as in "a.b.MyFile$Foo".
	val outerClassJoiner = if (outerClassName.isNotEmpty()) "$" else ""
	return "$packageName$packageJoiner$outerClassName$outerClassJoiner$name"
}

fun backendTypeName(file: DescriptorProtos.FileDescriptorProto, name: String): String {
	// Taking the part after the last dot must come before replacing "$"; otherwise
	// "a.b.MyFile$Foo" would become "Foo" instead of "MyFile.Foo".
	return protoFullyQualifiedName(file, name)
		.substringAfterLast(".")
		.replace("$", ".")
}

fun fullyQualifiedTypeName(packagePath: String, messageName: String): String {
	// The result always has one leading dot: "a.b" and ".a.b" both give ".a.b.Foo".
	return if (packagePath.startsWith('.')) {
		"$packagePath.$messageName"
	} else {
		".$packagePath.$messageName"
	}
}

fun String.snakeToPascal(): String {
	return this.replace(Regex("_.")) { it.value.replace("_", "").uppercase(Locale.ROOT) }
		.replaceFirstChar { it.uppercase(Locale.ROOT) }
}

fun DescriptorProtos.DescriptorProto.optionalOneOfIndexes(): List<Int> {
	// Each proto3 optional field sits in its own synthetic oneof; these are those oneof indexes.
	return this.fieldList
		.filter { it.proto3Optional }
		.map { it.oneofIndex }
}

fun DescriptorProtos.FieldDescriptorProto.isFixed128(): Boolean = this.typeName.contains("Fixed128", ignoreCase = true)
