#!/usr/bin/env bash
# Runs a command against the stand-ins that the tests and the example use instead of AWS:
# S3Mock (https, port 9191) for S3, and stubs/Ec2AutoScalingStandIn.java for the EC2 instance
# metadata service (http, port 9193) and Auto Scaling (https, port 9192). Makes their keystore
# and fetches S3Mock under target/stand-ins, starts both, waits for their ports, runs the
# command, and stops both by pid, also when the command fails, keeping its exit code.
# Usage, from the project's root: bash stubs/with-stand-ins.sh mvn -B verify
set -u
dir=target/stand-ins
keystore=$dir/keystore.p12
password=changeit
s3mock=$dir/s3mock-4.11.0-exec.jar
mkdir -p "$dir"
[ -f "$keystore" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" \
    -storepass "$password" -validity 3650 || exit 1
[ -f "$s3mock" ] || mvn -B -q dependency:copy -Dartifact=com.adobe.testing:s3mock:4.11.0:jar:exec \
    -DoutputDirectory="$dir" || exit 1

pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait' EXIT
java -jar "$s3mock" --server.address=127.0.0.1 --server.port=9191 \
    --server.ssl.key-store="$keystore" --server.ssl.key-store-type=PKCS12 \
    --server.ssl.key-store-password="$password" --server.ssl.key-password="$password" \
    --server.ssl.key-alias=localhost --com.adobe.testing.s3mock.store.initial-buckets=workflow-data \
    > "$dir/s3mock.log" 2>&1 &
pids+=($!)
java stubs/Ec2AutoScalingStandIn.java 9193 9192 "$keystore" "$password" > "$dir/ec2-auto-scaling.log" 2>&1 &
pids+=($!)

for port in 9191 9192 9193; do
    for _ in $(seq 120); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
        sleep 1
    done
    echo "stand-in on port $port did not start; see $dir/*.log" >&2
    exit 1
done

"$@"
status=$?
exit $status
